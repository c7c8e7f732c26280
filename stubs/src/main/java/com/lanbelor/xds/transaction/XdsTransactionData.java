/* Stand-in for the maker's framework class: the SOAP request and response of a transaction, as
 * plain DOM envelopes. In-place edits of the response reach the final response only when
 * forceRspSaveChanges(true) was called; a replaced response (createSetSoapRsp, soapRspMessage)
 * always does. */
package com.lanbelor.xds.transaction;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.util.SoapUtil;
import com.lanbelor.xds.util.XdsXml;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XdsTransactionData {
	private final Document request;
	private final Document original;
	private Document response;
	private boolean forceSave;
	private boolean replaced;
	private List<SoapAttachment> attachments = new ArrayList<>();

	public XdsTransactionData(Document request, Document response) {
		this.request = request;
		this.response = response;
		this.original = response == null ? null : (Document) response.cloneNode(true);
	}

	public Element soapRqBodyRootElem() {
		return XdsXml.bodyRoot(request.getDocumentElement());
	}

	/** The response's body element, or null before there is a response. */
	public Element soapRspBodyRootElem() {
		return response == null ? null : XdsXml.bodyRoot(response.getDocumentElement());
	}

	public void forceRspSaveChanges(boolean force) {
		this.forceSave = force;
	}

	public void createSetSoapRsp(Element root, STL stl) throws SException {
		createSetSoapRsp(root, stl, null);
	}

	/**
	 * Replaces the response by one holding root. Attachment i goes into the i-th parent element it
	 * names: as base64 text when inline, else as an XOP include of its content id.
	 */
	public void createSetSoapRsp(Element root, STL stl, List<SoapAttachment> atts) throws SException {
		try {
			Document rsp = SoapUtil.envelope(null, root);
			attachments = atts != null ? new ArrayList<>(atts) : new ArrayList<>();
			for (int i = 0; i < attachments.size(); i++) {
				SoapAttachment att = attachments.get(i);
				Element parent = (Element) rsp.getElementsByTagNameNS(att.getNamespace(), att.getParentElementName()).item(i);
				Element elem = rsp.createElementNS(att.getNamespace(), "xdsb:" + att.getElementName());
				if (att.isInline()) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					att.getDataHandler().writeTo(out);
					elem.setTextContent(Base64.getEncoder().encodeToString(out.toByteArray()));
				} else {
					Element include = rsp.createElementNS(XdsXml.XOP, "xop:Include");
					include.setAttribute("href", "cid:" + contentId(i));
					elem.appendChild(include);
				}
				parent.appendChild(elem);
			}
			response = rsp;
			replaced = true;
			stl.debug("SOAP response replaced by " + root.getLocalName() + " with " + attachments.size() + " attachment(s)");
		} catch (Exception e) {
			throw new SException(SExceptionInfoSoap.UnableToCreateXml, e.getMessage(), "XdsTransactionData", e);
		}
	}

	/** The content id of attachment i. */
	public String contentId(int i) {
		String cid = attachments.get(i).getContentId();
		return cid != null ? cid : "document" + (i + 1) + "@transaction";
	}

	public void soapRspMessage(SOAPMessage msg) throws SException {
		response = toDom(msg);
		attachments = new ArrayList<>();
		replaced = true;
	}

	/** The body element of a SOAP message. */
	public Element soapBody(SOAPMessage msg) throws SException {
		return XdsXml.bodyRoot(toDom(msg).getDocumentElement());
	}

	private static Document toDom(SOAPMessage msg) throws SException {
		try {
			return SoapUtil.toDom(msg);
		} catch (Exception e) {
			throw new SException(SExceptionInfoSoap.UnableToCreateXml, e.getMessage(), "XdsTransactionData", e);
		}
	}

	/** The response the host sends back: the edited one when saved or replaced, else the one received. */
	public Document finalResponse() {
		return forceSave || replaced ? response : original;
	}

	public List<SoapAttachment> attachments() {
		return attachments;
	}
}
