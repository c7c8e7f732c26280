/*
 * Exercises ODDSrcRq against the XDS server from Servers. submit builds a document entry and a
 * submission set for a patient in a fixed domain, provides and registers the document, and asserts
 * a success status. findDocuments runs a stored query for that patient with given statuses and
 * parses the result. Other test classes reuse both helpers to seed and inspect the registry.
 */
package com.lanbelor.odd.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.odd.Servers;
import com.lanbelor.odd.util.ODDUtil;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;
import com.lanbelor.translog.soap.STLSoap;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.IHEClassification;
import com.lanbelor.xds.metadata.MimeType;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.parser.XdsSubmitRqQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.stored.XdsQualifiedQuery;
import com.lanbelor.xds.util.SoapUtil;
import com.lanbelor.xds.util.XdsXml;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

public class ODDSrcRqTest {
	/**
	 * Logs only ERROR level to standard output.
	 */
	static final STLSoap LOG = new STLSoap(new STLShouldLog(STLLevel.ERROR), System.out);
	/**
	 * Appended to a bare patient id to form the qualified id; "P901" becomes "P901" followed by
	 * this suffix.
	 */
	static final String DOMAIN = "^^^&1.2.276.0.76.3.1.999.3.1&ISO";

	static WSE server() throws Exception {
		return new WSEImpl("http://localhost:" + Servers.xds().port() + "/xds/repository");
	}

	static DocumentItem doc(String patient, String uniqueId, String formatCode) {
		// A random entry UUID per call keeps entries distinct, even for the same patient and
		// unique id.
		DocumentItem doc = new DocumentItem("urn:uuid:" + UUID.randomUUID());
		doc.setPatientID(patient + DOMAIN);
		doc.setUniqueID(uniqueId);
		doc.setRepositoryUniqueID("1.2.276.0.76.3.1.999.2");
		doc.setMimeType(new MimeType("text/xml", "XML"));
		doc.setName("Vitaldaten");
		doc.setCreationTime(Calendar.getInstance());
		doc.setFormatCode(new IHEClassification(formatCode, formatCode, "1.3.6.1.4.1.19376.1.2.3"));
		doc.setEventCode(new ArrayList<>(List.of(new IHEClassification("0a1b2c", "MD5", "SNAPSHOT-MD5"))));
		return doc;
	}

	static SubmissionSetMetadata ss(String patient) {
		SubmissionSetMetadata ss = new SubmissionSetMetadata();
		ss.setUUID("urn:uuid:" + UUID.randomUUID());
		ss.setUniqueID(ODDUtil.newODD_OID("1.2.276.0.76.3.1.999.9"));
		ss.setPatientID(patient + DOMAIN);
		ss.setSourceID("1.2.276.0.76.3.1.999.9");
		return ss;
	}

	/** Provides and registers a document (ITI-41) through ODDSrcRq and returns its entry. */
	public static DocumentItem submit(String patient, String formatCode, byte[] content, String uniqueId) throws Exception {
		// A null uniqueId gets a freshly generated id under the given root. Passing a value lets a
		// caller fix the id.
		DocumentItem doc = doc(patient, uniqueId != null ? uniqueId : ODDUtil.newODD_OID("1.2.276.0.76.3.1.999.1.1"), formatCode);
		ODDSubmitEntry entry = new ODDSubmitEntry(ss(patient), doc, server(), null, null);
		entry.setSrcItem(new SourceDocumentItem(doc.getEntryUUID(), content));
		new ODDSrcRq().processSubmit(LOG, entry);
		// The response SOAP is read back from the entry. Its body root status must be success,
		// otherwise the submit fails the calling test.
		assertEquals(XdsXml.STATUS_SUCCESS, XdsXml.bodyRoot(SoapUtil.toDom(entry.getRspSoap()).getDocumentElement()).getAttribute("status"));
		return doc;
	}

	public static XdsSubmitRqQueryRspParser findDocuments(String patient, String... status) throws Exception {
		XdsQualifiedQuery query = new XdsQualifiedQuery(new XdsB12Endpoint(server(), null), LOG);
		// Only the patient id and the status list are set; every other query parameter is null.
		return new XdsSubmitRqQueryRspParser(SoapUtil.toDom(query.getDocumentsForPatientUnparsed(new XdsAuditParameter("test", null, null, null),
				patient + DOMAIN, null, null, null, null, null, null, null, null, null, null, null, status, null, null, null)).getDocumentElement(), LOG);
	}

	@Test
	void aSubmittedDocumentIsListedAndRetrieved() throws Exception {
		byte[] content = "<doc>Hallo</doc>".getBytes("UTF-8");
		DocumentItem doc = submit("P901", "urn:ihe:pcc:xphr:2007", content, null);
		// Only APPROVED entries are requested, and P901 is used only here, so exactly one document
		// is expected.
		XdsSubmitRqQueryRspParser found = findDocuments("P901", XdsXml.APPROVED);
		assertEquals(1, found.getDocs().size());
		assertEquals(doc.getUniqueID(), XdsDoc.T_UniqueID.getXValue(found.getDocs().get(0)).value());

		XdsQualifiedQuery query = new XdsQualifiedQuery(new XdsB12Endpoint(server(), null), LOG);
		// The retrieve must return the exact bytes that were submitted.
		assertArrayEquals(content, query.retrieveDocument(doc).getDocumentStream().readAllBytes());
	}

	@Test
	void anUpdateDeprecatesThePreviousVersion() throws Exception {
		DocumentItem v1 = submit("P902", "urn:ihe:pcc:xphr:2007", "<v1/>".getBytes("UTF-8"), null);
		// v2 reuses v1's unique id and takes v1's entry UUID as its logical id, so it becomes a
		// new version of the same logical document.
		DocumentItem v2 = doc("P902", v1.getUniqueID(), "urn:ihe:pcc:xphr:2007");
		v2.setLogicalID(v1.getEntryUUID());
		v2.setName("Vitaldaten (Version :2)");
		new ODDSrcRq().processUpd(LOG, new ODDSubmitEntry(ss("P902"), v2, server(), null, null));

		// Both statuses are requested, so the replaced version is still listed.
		XdsSubmitRqQueryRspParser all = findDocuments("P902", XdsXml.APPROVED, XdsXml.DEPRECATED);
		assertEquals(2, all.getDocs().size());
		for (XdsDoc d : all.getDocs()) {
			assertEquals(v1.getEntryUUID(), XdsDoc.T_LogicalID.getXValue(d).value());
			// The entry whose UUID equals v1's must now be DEPRECATED and the other APPROVED. Both
			// share v1's entry UUID as logical id.
			assertEquals(d.getUUID(true).equals(v1.getEntryUUID()) ? XdsXml.DEPRECATED : XdsXml.APPROVED, XdsDoc.T_Status.getXValue(d).value());
		}
	}
}
