/* Stand-in helper of the maker's framework: ebXML/SOAP namespaces and small DOM helpers shared by
 * the XDS parsers, metadata creators and requests. */
package com.lanbelor.xds.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XdsXml {
	public static final String RIM = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";
	public static final String LCM = "urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0";
	public static final String QUERY = "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0";
	public static final String RS = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";
	public static final String XDSB = "urn:ihe:iti:xds-b:2007";
	public static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
	public static final String WSA = "http://www.w3.org/2005/08/addressing";
	public static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	public static final String XOP = "http://www.w3.org/2004/08/xop/include";
	public static final String STATUS_SUCCESS = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success";
	public static final String STATUS_FAILURE = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure";
	public static final String STATUS_PARTIAL = "urn:ihe:iti:2007:ResponseStatusType:PartialSuccess";
	public static final String APPROVED = "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved";
	public static final String DEPRECATED = "urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated";
	public static final String SUBMISSION_SET_NODE = "urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd";
	public static final String HAS_MEMBER = "urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember";
	public static final String RPLC = "urn:ihe:iti:2007:AssociationType:RPLC";

	private XdsXml() {
	}

	/** The element children of parent with this namespace and local name. */
	public static List<Element> children(Element parent, String ns, String localName) {
		List<Element> result = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && localName.equals(n.getLocalName()) && (ns == null || ns.equals(n.getNamespaceURI())))
				result.add((Element) n);
		return result;
	}

	public static Element child(Element parent, String ns, String localName) {
		List<Element> list = children(parent, ns, localName);
		return list.isEmpty() ? null : list.get(0);
	}

	/** All descendants with this namespace and local name, in document order. */
	public static List<Element> descendants(Element parent, String ns, String localName) {
		List<Element> result = new ArrayList<>();
		NodeList nl = parent.getElementsByTagNameNS(ns, localName);
		for (int i = 0; i < nl.getLength(); i++)
			result.add((Element) nl.item(i));
		return result;
	}

	/** The first element child, or null. */
	public static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	/** The request or response element inside a SOAP envelope or body; any other element as is. */
	public static Element bodyRoot(Element elem) {
		if (elem != null && SOAP12.equals(elem.getNamespaceURI()) && "Envelope".equals(elem.getLocalName()))
			elem = child(elem, SOAP12, "Body");
		if (elem != null && SOAP12.equals(elem.getNamespaceURI()) && "Body".equals(elem.getLocalName()))
			elem = firstElement(elem);
		return elem;
	}

	/** The values of the direct rim:Slot child with this name. */
	public static List<String> slotValues(Element parent, String name) {
		List<String> values = new ArrayList<>();
		for (Element slot : children(parent, RIM, "Slot"))
			if (name.equals(slot.getAttribute("name")))
				for (Element list : children(slot, RIM, "ValueList"))
					for (Element value : children(list, RIM, "Value"))
						values.add(value.getTextContent().trim());
		return values;
	}

	public static Element addSlot(Element parent, String name, List<String> values) {
		Document doc = parent.getOwnerDocument();
		Element slot = doc.createElementNS(RIM, "rim:Slot");
		slot.setAttribute("name", name);
		Element list = doc.createElementNS(RIM, "rim:ValueList");
		for (String value : values) {
			Element v = doc.createElementNS(RIM, "rim:Value");
			v.setTextContent(value);
			list.appendChild(v);
		}
		slot.appendChild(list);
		parent.appendChild(slot);
		return slot;
	}

	/** Adds a rim:Name or rim:Description with one LocalizedString. */
	public static void addLocalized(Element parent, String localName, String value) {
		Document doc = parent.getOwnerDocument();
		Element elem = doc.createElementNS(RIM, "rim:" + localName);
		Element ls = doc.createElementNS(RIM, "rim:LocalizedString");
		ls.setAttribute("value", value);
		elem.appendChild(ls);
		parent.appendChild(elem);
	}

	/** The value of the first LocalizedString of the rim:Name or rim:Description child, or null. */
	public static String localized(Element parent, String localName) {
		Element elem = child(parent, RIM, localName);
		Element ls = elem == null ? null : child(elem, RIM, "LocalizedString");
		return ls == null ? null : ls.getAttribute("value");
	}
}
