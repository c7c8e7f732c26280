/* Stand-in for the maker's framework class: writes ebXML 3.0 metadata (a SubmitObjectsRequest with
 * the submission set, the document entry and their HasMember association) for a stable document. */
package com.lanbelor.xds.source.metadata;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.DocumentMetadataIntegrated;
import com.lanbelor.xds.metadata.IHEClassification;
import com.lanbelor.xds.metadata.IntendedRecipient;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.util.XdsXml;
import com.lanbelor.xml.creation.XmlCreator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MetadataCreator {
	public static final String STABLE = "urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1";
	protected final DocumentMetadataIntegrated doc;
	protected final SubmissionSetMetadata ss;
	protected final String homeCommunityID;

	public MetadataCreator(DocumentMetadataIntegrated doc, SubmissionSetMetadata ss, String homeCommunityID) {
		this.doc = doc;
		this.ss = ss;
		this.homeCommunityID = homeCommunityID;
	}

	protected String objectType() {
		return STABLE;
	}

	public Document create() throws SException {
		try {
			Document xml = XmlCreator.createDocument();
			Element sor = xml.createElementNS(XdsXml.LCM, "lcm:SubmitObjectsRequest");
			xml.appendChild(sor);
			Element list = xml.createElementNS(XdsXml.RIM, "rim:RegistryObjectList");
			sor.appendChild(list);
			String docId = doc instanceof DocumentItem && ((DocumentItem) doc).getEntryUUID() != null ? ((DocumentItem) doc).getEntryUUID() : newId();
			String ssId = ss != null && ss.getUUID() != null ? ss.getUUID() : newId();
			if (ss != null)
				list.appendChild(submissionSet(xml, ssId));
			list.appendChild(documentEntry(xml, docId));
			if (ss != null) {
				Element assoc = xml.createElementNS(XdsXml.RIM, "rim:Association");
				assoc.setAttribute("id", newId());
				assoc.setAttribute("associationType", XdsXml.HAS_MEMBER);
				assoc.setAttribute("sourceObject", ssId);
				assoc.setAttribute("targetObject", docId);
				XdsXml.addSlot(assoc, "SubmissionSetStatus", List.of("Original"));
				list.appendChild(assoc);
			}
			return xml;
		} catch (Exception e) {
			throw new SException(SExceptionInfoXDS.MetadataCreationException, e.getMessage(), getClass().getSimpleName(), e);
		}
	}

	protected static String newId() {
		return "urn:uuid:" + UUID.randomUUID();
	}

	protected static String dtm(Calendar cal) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format((cal != null ? cal : Calendar.getInstance()).getTime());
	}

	private Element documentEntry(Document xml, String id) {
		Element eo = xml.createElementNS(XdsXml.RIM, "rim:ExtrinsicObject");
		eo.setAttribute("id", id);
		eo.setAttribute("mimeType", doc.getMimeType() != null ? doc.getMimeType().getMimeType() : "text/xml");
		eo.setAttribute("objectType", objectType());
		DocumentItem item = doc instanceof DocumentItem ? (DocumentItem) doc : null;
		eo.setAttribute("status", item != null && item.getDocumentStatus() != null ? item.getDocumentStatus() : XdsXml.APPROVED);
		if (item != null && item.getLogicalID() != null)
			eo.setAttribute("lid", item.getLogicalID());
		String home = item != null && item.getHomeCommunityID() != null ? item.getHomeCommunityID() : homeCommunityID;
		if (home != null)
			eo.setAttribute("home", home);
		slot(eo, "creationTime", dtm(doc.getCreationTime()));
		slot(eo, "languageCode", doc.getLanguageCode());
		slot(eo, "legalAuthenticator", doc.getLegalAuthenticator());
		slot(eo, "repositoryUniqueId", doc.getRepositoryUniqueID());
		if (doc.getSize() >= 0)
			slot(eo, "size", Integer.toString(doc.getSize()));
		slot(eo, "sourcePatientId", doc.getSourceRecordTargetID());
		if (doc.getSourceRecordTargetInfo() != null && !doc.getSourceRecordTargetInfo().isEmpty())
			XdsXml.addSlot(eo, "sourcePatientInfo", doc.getSourceRecordTargetInfo());
		XdsXml.addLocalized(eo, "Name", doc.getName() != null ? doc.getName() : "");
		if (doc.getDescription() != null && !doc.getDescription().isEmpty())
			XdsXml.addLocalized(eo, "Description", doc.getDescription());
		authors(eo, id, XdsDoc.SCHEME_AUTHOR, doc.getAuthor());
		code(eo, id, "urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a", doc.getClassCode());
		codes(eo, id, "urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f", doc.getConfidentialityCode());
		codes(eo, id, "urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4", doc.getEventCode());
		code(eo, id, "urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d", doc.getFormatCode());
		code(eo, id, "urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1", doc.getHealthcareFacilityCode());
		code(eo, id, "urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead", doc.getPracticeSettingCode());
		code(eo, id, "urn:uuid:f0306f51-975f-434e-a61c-c59651d33983", doc.getTypeCode());
		externalId(eo, id, XdsDoc.SCHEME_PATIENT_ID, doc.getPatientID(), "XDSDocumentEntry.patientId");
		externalId(eo, id, XdsDoc.SCHEME_UNIQUE_ID, doc.getUniqueID(), "XDSDocumentEntry.uniqueId");
		return eo;
	}

	private Element submissionSet(Document xml, String id) {
		Element rp = xml.createElementNS(XdsXml.RIM, "rim:RegistryPackage");
		rp.setAttribute("id", id);
		rp.setAttribute("objectType", "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:RegistryPackage");
		slot(rp, "submissionTime", dtm(ss.getSubmissionTime()));
		if (ss.getIntendedRecipients() != null) {
			List<String> recipients = new ArrayList<>();
			for (IntendedRecipient r : ss.getIntendedRecipients())
				recipients.add(r.toXdsValue());
			XdsXml.addSlot(rp, "intendedRecipient", recipients);
		}
		XdsXml.addLocalized(rp, "Name", ss.getName() != null ? ss.getName() : "");
		if (ss.getDescription() != null && !ss.getDescription().isEmpty())
			XdsXml.addLocalized(rp, "Description", ss.getDescription());
		Element marker = xml.createElementNS(XdsXml.RIM, "rim:Classification");
		marker.setAttribute("id", newId());
		marker.setAttribute("classifiedObject", id);
		marker.setAttribute("classificationNode", XdsXml.SUBMISSION_SET_NODE);
		rp.appendChild(marker);
		authors(rp, id, "urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d", ss.getAuthor());
		code(rp, id, "urn:uuid:aa543740-bdda-424e-8c96-df4873be8500", ss.getContentTypeCode());
		externalId(rp, id, "urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8", ss.getUniqueID(), "XDSSubmissionSet.uniqueId");
		externalId(rp, id, "urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832", ss.getSourceID(), "XDSSubmissionSet.sourceId");
		externalId(rp, id, "urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446", ss.getPatientID(), "XDSSubmissionSet.patientId");
		return rp;
	}

	private static void slot(Element parent, String name, String value) {
		if (value != null && !value.isEmpty())
			XdsXml.addSlot(parent, name, List.of(value));
	}

	private static Element classification(Element parent, String objId, String scheme, String code) {
		Element c = parent.getOwnerDocument().createElementNS(XdsXml.RIM, "rim:Classification");
		c.setAttribute("id", newId());
		c.setAttribute("classificationScheme", scheme);
		c.setAttribute("classifiedObject", objId);
		c.setAttribute("nodeRepresentation", code != null ? code : "");
		parent.appendChild(c);
		return c;
	}

	private static void code(Element parent, String objId, String scheme, IHEClassification code) {
		if (code == null)
			return;
		Element c = classification(parent, objId, scheme, code.getNodeRepresentation());
		if (code.getSchema() != null && !code.getSchema().isEmpty())
			XdsXml.addSlot(c, "codingScheme", code.getSchema());
		XdsXml.addLocalized(c, "Name", code.getValue() != null ? code.getValue() : code.getNodeRepresentation());
	}

	private static void codes(Element parent, String objId, String scheme, List<IHEClassification> codes) {
		if (codes != null)
			for (IHEClassification code : codes)
				code(parent, objId, scheme, code);
	}

	private static void authors(Element parent, String objId, String scheme, List<AuthorMetadata> authors) {
		if (authors == null)
			return;
		for (AuthorMetadata author : authors) {
			Element c = classification(parent, objId, scheme, "");
			if (author.getPerson() != null && !author.getPerson().isEmpty())
				XdsXml.addSlot(c, "authorPerson", List.of(author.getPerson()));
			addList(c, "authorInstitution", author.getInstitutions());
			addList(c, "authorRole", author.getAuthorRole());
			addList(c, "authorSpecialty", author.getAuthorSpeciality());
			addList(c, "authorTelecommunication", author.getTelecom());
		}
	}

	private static void addList(Element parent, String name, List<String> values) {
		if (values != null && !values.isEmpty())
			XdsXml.addSlot(parent, name, values);
	}

	private static void externalId(Element parent, String objId, String scheme, String value, String name) {
		if (value == null)
			return;
		Element ei = parent.getOwnerDocument().createElementNS(XdsXml.RIM, "rim:ExternalIdentifier");
		ei.setAttribute("id", newId());
		ei.setAttribute("identificationScheme", scheme);
		ei.setAttribute("registryObject", objId);
		ei.setAttribute("value", value);
		XdsXml.addLocalized(ei, "Name", name);
		parent.appendChild(ei);
	}
}
