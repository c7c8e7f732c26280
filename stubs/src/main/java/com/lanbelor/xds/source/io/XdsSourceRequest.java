/* Stand-in for the maker's framework class: Provide and Register Document Set-b (ITI-41), the
 * document carried as base64 text. */
package com.lanbelor.xds.source.io;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.translog.soap.STLSoap;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.util.XdsXml;
import com.lanbelor.xml.creation.XmlCreator;

import java.util.Base64;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XdsSourceRequest {
	public SOAPMessage request(Document metadata, SourceDocumentItem item, XdsB12Endpoint endpoint, STLSoap stl) throws SException {
		Element rq;
		try {
			Document xml = XmlCreator.createDocument();
			rq = xml.createElementNS(XdsXml.XDSB, "xdsb:ProvideAndRegisterDocumentSetRequest");
			xml.appendChild(rq);
			rq.appendChild(xml.importNode(metadata.getDocumentElement(), true));
			if (item != null) {
				Element document = xml.createElementNS(XdsXml.XDSB, "xdsb:Document");
				document.setAttribute("id", item.getEntryUUID());
				document.setTextContent(Base64.getEncoder().encodeToString(item.getContent()));
				rq.appendChild(document);
			}
		} catch (Exception e) {
			throw new SException(SExceptionInfoXDS.UnableToSerializeXML, e.getMessage(), "XdsSourceRequest", e);
		}
		return endpoint.send("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b", rq, stl);
	}
}
