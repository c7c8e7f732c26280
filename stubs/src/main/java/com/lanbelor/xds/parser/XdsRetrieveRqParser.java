/* Stand-in for the maker's framework class: reads a retrieve request (RetrieveDocumentSetRequest). */
package com.lanbelor.xds.parser;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.security.saml.SAMLAssertionReader;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.parser.obj.XdsRetrieveItem;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xds.util.XdsPidResolver;
import com.lanbelor.xds.util.XdsXml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class XdsRetrieveRqParser {
	private final XdsTransactionInstance trans;
	private final List<XdsRetrieveItem> items = new ArrayList<>();

	public XdsRetrieveRqParser(Element root, XdsTransactionInstance trans) {
		this.trans = trans;
		for (Element dr : XdsXml.children(root, XdsXml.XDSB, "DocumentRequest"))
			items.add(new XdsRetrieveItem(text(dr, "HomeCommunityId"), text(dr, "RepositoryUniqueId"), text(dr, "DocumentUniqueId")));
	}

	private static String text(Element parent, String name) {
		Element e = XdsXml.child(parent, XdsXml.XDSB, name);
		return e == null ? null : e.getTextContent().trim();
	}

	public List<XdsRetrieveItem> items() {
		return items;
	}

	public STL stl() {
		return trans.stl();
	}

	/**
	 * Without a resolver: the resource-id attribute of the request's SAML assertions. With one: the
	 * patient id the resolver finds for the first requested document that it knows. Null if none.
	 */
	public String getPatientID(XdsPidResolver resolver) throws SException {
		if (resolver == null) {
			for (WrappedSAMLAssertion assertion : trans.assertionContainerNN().assertions()) {
				Object pid = SAMLAssertionReader.RESOURCE_ID.read(assertion, false);
				if (pid != null)
					return (String) pid;
			}
			return null;
		}
		for (XdsRetrieveItem item : items) {
			String pid = resolver.resolve(item.docUid());
			if (pid != null)
				return pid;
		}
		return null;
	}
}
