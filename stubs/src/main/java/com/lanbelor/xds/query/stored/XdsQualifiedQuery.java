/* Stand-in for the maker's framework class: stored queries (ITI-18) and document retrieve (ITI-43)
 * against an endpoint. */
package com.lanbelor.xds.query.stored;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.DocumentResponse;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.util.SoapUtil;
import com.lanbelor.xds.util.XdsXml;
import com.lanbelor.xml.creation.XmlCreator;

import java.util.Base64;
import java.util.List;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XdsQualifiedQuery {
	public static final String FIND_DOCUMENTS = "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d";
	private final XdsB12Endpoint endpoint;
	private final STL stl;

	public XdsQualifiedQuery(XdsB12Endpoint endpoint, STL stl) {
		this.endpoint = endpoint;
		this.stl = stl;
	}

	/** FindDocuments for the patient and status (the project passes null for the other parameters). Returns the raw response. */
	public SOAPMessage getDocumentsForPatientUnparsed(XdsAuditParameter audit, String patientId, CodeQueryParameter classCode,
			CodeQueryParameter typeCode, CodeQueryParameter practiceSettingCode, String creationTimeFrom, String creationTimeTo,
			String serviceStartTimeFrom, String serviceStopTimeTo, CodeQueryParameter eventCode, CodeQueryParameter healthcareFacilityTypeCode,
			CodeQueryParameter confidentialityCode, CodeQueryParameter formatCode, String[] status, String[] authorPerson,
			String[] objectType, String returnType) throws SException {
		Element rq;
		try {
			Document xml = XmlCreator.createDocument();
			rq = xml.createElementNS(XdsXml.QUERY, "query:AdhocQueryRequest");
			xml.appendChild(rq);
			Element options = xml.createElementNS(XdsXml.QUERY, "query:ResponseOption");
			options.setAttribute("returnType", returnType != null ? returnType : "LeafClass");
			options.setAttribute("returnComposedObjects", "true");
			rq.appendChild(options);
			Element query = xml.createElementNS(XdsXml.RIM, "rim:AdhocQuery");
			query.setAttribute("id", FIND_DOCUMENTS);
			rq.appendChild(query);
			XdsXml.addSlot(query, "$XDSDocumentEntryPatientId", List.of("'" + patientId + "'"));
			list(query, "$XDSDocumentEntryStatus", status);
		} catch (Exception e) {
			throw new SException(SExceptionInfoXDS.UnableToParseXDSQueryRq, e.getMessage(), "XdsQualifiedQuery", e);
		}
		stl.debug("FindDocuments for " + patientId + ", " + audit);
		return endpoint.send("urn:ihe:iti:2007:RegistryStoredQuery", rq, stl);
	}

	private static void list(Element query, String name, String[] values) {
		if (values == null)
			return;
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < values.length; i++)
			sb.append(i > 0 ? "," : "").append("'").append(values[i]).append("'");
		XdsXml.addSlot(query, name, List.of(sb.append(")").toString()));
	}

	/** Retrieves one document; a response without it is an error. */
	public DocumentResponse retrieveDocument(DocumentItem item) throws SException {
		Element rq;
		try {
			Document xml = XmlCreator.createDocument();
			rq = xml.createElementNS(XdsXml.XDSB, "xdsb:RetrieveDocumentSetRequest");
			xml.appendChild(rq);
			Element dr = xml.createElementNS(XdsXml.XDSB, "xdsb:DocumentRequest");
			rq.appendChild(dr);
			if (item.getHomeCommunityID() != null)
				add(dr, "HomeCommunityId", item.getHomeCommunityID());
			add(dr, "RepositoryUniqueId", item.getRepositoryUniqueID());
			add(dr, "DocumentUniqueId", item.getUniqueID());
		} catch (Exception e) {
			throw new SException(SExceptionInfoXDS.UnableToSerializeXML, e.getMessage(), "XdsQualifiedQuery", e);
		}
		SOAPMessage rsp = endpoint.send("urn:ihe:iti:2007:RetrieveDocumentSet", rq, stl);
		try {
			Element root = XdsXml.bodyRoot(SoapUtil.toDom(rsp).getDocumentElement());
			for (Element doc : XdsXml.children(root, XdsXml.XDSB, "DocumentResponse")) {
				if (!item.getUniqueID().equals(XdsXml.child(doc, XdsXml.XDSB, "DocumentUniqueId").getTextContent().trim()))
					continue;
				String content = XdsXml.child(doc, XdsXml.XDSB, "Document").getTextContent().replaceAll("\\s", "");
				return new DocumentResponse(Base64.getDecoder().decode(content));
			}
			Element rr = XdsXml.child(root, XdsXml.RS, "RegistryResponse");
			throw new Exception("document not returned" + (rr != null ? ", status " + rr.getAttribute("status") + " " + rr.getTextContent().trim() : ""));
		} catch (Exception e) {
			throw new SException(SExceptionInfoXDS.IHE_XDSDocumentUniqueIdError, "Retrieve of " + item.getUniqueID() + " failed: " + e.getMessage(), "XdsQualifiedQuery", e);
		}
	}

	private static void add(Element parent, String name, String text) {
		Element e = parent.getOwnerDocument().createElementNS(XdsXml.XDSB, "xdsb:" + name);
		e.setTextContent(text);
		parent.appendChild(e);
	}
}
