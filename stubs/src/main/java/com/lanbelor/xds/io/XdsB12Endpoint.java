/* Stand-in for the maker's framework class: an XDS.b web service endpoint, sending SOAP 1.2
 * requests with WS-Addressing and the caller's SAML assertions in a WS-Security header. */
package com.lanbelor.xds.io;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.util.SoapUtil;
import com.lanbelor.xds.util.XdsXml;
import com.lanbelor.xml.creation.XmlCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XdsB12Endpoint {
	private final WSE wse;
	private final Element[] assertions;

	public XdsB12Endpoint(WSE wse, Element[] assertions) {
		this.wse = wse;
		this.assertions = assertions;
	}

	/** Sends the body element with this WS-Addressing action and returns the response; a SOAP fault is an error. */
	public SOAPMessage send(String action, Element bodyRoot, STL stl) throws SException {
		SOAPConnection con = null;
		try {
			Document h = XmlCreator.createDocument();
			List<Element> header = new ArrayList<>();
			header.add(text(h, XdsXml.WSA, "wsa:Action", action));
			header.add(text(h, XdsXml.WSA, "wsa:MessageID", "urn:uuid:" + UUID.randomUUID()));
			header.add(text(h, XdsXml.WSA, "wsa:To", wse.url()));
			if (assertions != null && assertions.length > 0) {
				Element sec = h.createElementNS(XdsXml.WSSE, "wsse:Security");
				for (Element assertion : assertions)
					if (assertion != null)
						sec.appendChild(h.importNode(assertion, true));
				header.add(sec);
			}
			SOAPMessage rq = SoapUtil.toMessage(SoapUtil.envelope(header, bodyRoot));
			stl.debug("XdsB12Endpoint: " + action + " to " + wse.url());
			con = SOAPConnectionFactory.newInstance().createConnection();
			SOAPMessage rsp = con.call(rq, wse.url());
			if (rsp.getSOAPBody().hasFault())
				throw new SException(SExceptionInfoSoap.UnableToProcessSoapRq, "SOAP fault from " + wse.url() + ": " + rsp.getSOAPBody().getFault().getFaultString(), "XdsB12Endpoint");
			return rsp;
		} catch (SException e) {
			throw e;
		} catch (Exception e) {
			throw new SException(SExceptionInfoSoap.UnableToProcessSoapRq, action + " to " + wse.url() + " failed: " + e.getMessage(), "XdsB12Endpoint", e);
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
				// closing only
			}
		}
	}

	private static Element text(Document doc, String ns, String qname, String text) {
		Element e = doc.createElementNS(ns, qname);
		e.setTextContent(text);
		return e;
	}
}
