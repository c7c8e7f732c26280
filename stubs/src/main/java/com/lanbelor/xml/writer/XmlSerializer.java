/* Stand-in for the maker's framework class: writes a DOM node as indented UTF-8 XML (a copy without
 * the whitespace-only text of the original, which is left as it is). */
package com.lanbelor.xml.writer;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class XmlSerializer {
	public void serialize(Node node, OutputStream out) throws IOException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			Node copy = node.cloneNode(true);
			strip(copy);
			t.transform(new DOMSource(copy), new StreamResult(out));
		} catch (Exception e) {
			throw new IOException("Unable to serialize XML: " + e.getMessage(), e);
		}
	}

	private static void strip(Node node) {
		for (Node child = node.getFirstChild(); child != null;) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty())
				node.removeChild(child);
			else
				strip(child);
			child = next;
		}
	}
}
