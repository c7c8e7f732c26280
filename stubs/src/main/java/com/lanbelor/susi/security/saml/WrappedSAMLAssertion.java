/* Stand-in for the maker's framework class: a SAML 2.0 assertion element with its attribute
 * values. */
package com.lanbelor.susi.security.saml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WrappedSAMLAssertion {
	public static final String SAML2_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
	private final Element assertion;

	public WrappedSAMLAssertion(Element assertion) {
		this.assertion = assertion;
	}

	public Element assertionElement() {
		return assertion;
	}

	/** The text of the Issuer element, or null. */
	public String issuer() {
		NodeList issuer = assertion.getElementsByTagNameNS(SAML2_NS, "Issuer");
		return issuer.getLength() > 0 ? issuer.item(0).getTextContent().trim() : null;
	}

	/** The texts of the AttributeValue elements of every Attribute with this Name. */
	public List<String> attributeValues(String name) {
		List<String> values = new ArrayList<>();
		NodeList attrs = assertion.getElementsByTagNameNS(SAML2_NS, "Attribute");
		for (int i = 0; i < attrs.getLength(); i++) {
			Element attr = (Element) attrs.item(i);
			if (!name.equals(attr.getAttribute("Name")))
				continue;
			NodeList vals = attr.getElementsByTagNameNS(SAML2_NS, "AttributeValue");
			for (int j = 0; j < vals.getLength(); j++)
				values.add(vals.item(j).getTextContent().trim());
		}
		return values;
	}
}
