/* Stand-in for the maker's framework class: an XML element serialized as log content. */
package com.lanbelor.translog.soap.contents;

import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;

public class STLXmlElemContent extends STLContent {
	private final Element elem;

	public STLXmlElemContent(Element elem, String description) {
		super(description);
		this.elem = elem;
	}

	@Override
	public String text() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new XmlSerializer().serialize(elem, out);
			return out.toString(StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "unable to serialize: " + e;
		}
	}
}
