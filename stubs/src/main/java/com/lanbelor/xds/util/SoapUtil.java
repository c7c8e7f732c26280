/* Stand-in helper of the maker's framework: SOAP 1.2 messages to and from plain DOM documents. */
package com.lanbelor.xds.util;

import com.lanbelor.xml.creation.XmlCreator;

import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class SoapUtil {
	private SoapUtil() {
	}

	/** A SOAP 1.2 envelope (plain DOM) holding copies of the header elements and the body element. */
	public static Document envelope(List<Element> headerElems, Element bodyRoot) throws Exception {
		Document doc = XmlCreator.createDocument();
		Element env = doc.createElementNS(XdsXml.SOAP12, "s:Envelope");
		doc.appendChild(env);
		Element header = doc.createElementNS(XdsXml.SOAP12, "s:Header");
		env.appendChild(header);
		if (headerElems != null)
			for (Element h : headerElems)
				header.appendChild(doc.importNode(h, true));
		Element body = doc.createElementNS(XdsXml.SOAP12, "s:Body");
		env.appendChild(body);
		if (bodyRoot != null)
			body.appendChild(doc.importNode(bodyRoot, true));
		return doc;
	}

	/** A SOAP 1.2 message with this envelope. */
	public static SOAPMessage toMessage(Document envelope) throws Exception {
		SOAPMessage msg = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage();
		SOAPPart part = msg.getSOAPPart();
		part.setContent(new javax.xml.transform.dom.DOMSource(envelope));
		msg.saveChanges();
		return msg;
	}

	/** The message's envelope as a plain, namespace-aware DOM document. */
	public static Document toDom(SOAPMessage msg) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.xml.transform.TransformerFactory.newInstance().newTransformer()
				.transform(msg.getSOAPPart().getContent(), new javax.xml.transform.stream.StreamResult(out));
		return XmlCreator.createDocument(out.toByteArray());
	}
}
