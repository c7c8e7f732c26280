/* Stand-in for the maker's framework class: parses XML bytes into a namespace-aware DOM. */
package com.lanbelor.xml.reader;

import com.lanbelor.xml.creation.XmlCreator;

import org.w3c.dom.Document;

public class XmlReader {
	public Document read(byte[] bytes) throws Exception {
		return XmlCreator.createDocument(bytes);
	}
}
