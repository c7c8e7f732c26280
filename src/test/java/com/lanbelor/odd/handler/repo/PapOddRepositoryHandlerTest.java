/*
 * Tests PapOddRepositoryHandler. consentFor queries with PapOddQueryHandler so the ODD entry and
 * its event codes are cached, retrieves that entry, and reads the CDA from the first attachment.
 * The checks cover codes taken from the cached event codes, the patient id, an organization name
 * and a template id. They also cover the single fallback code when the entry has no event codes,
 * and a failure when nothing is cached for the requested uid.
 */
package com.lanbelor.odd.handler.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.odd.HostRun;
import com.lanbelor.odd.Servers;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class PapOddRepositoryHandlerTest {
	@BeforeAll
	static void servers() throws Exception {
		Servers.xds();
	}

	/** Queries as the given caller, retrieves the ODD entry and returns the document. */
	static String consentFor(String request) throws Exception {
		String uid = ODDRepositoryBaseHandlerTest.queryOdd("PapOddQueryHandler", request);
		HostRun run = HostRun.run("PapOddRepositoryHandler", ODDRepositoryBaseHandlerTest.retrieveRequest("1.2.276.0.76.3.1.999.2", uid), null);
		// Asserted inside the helper, so every test that uses it also checks that the handler
		// answered the retrieve itself.
		assertEquals(HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE, run.cond);
		ByteArrayOutputStream cda = new ByteArrayOutputStream();
		run.trans.data().attachments().get(0).getDataHandler().writeTo(cda);
		return cda.toString("UTF-8");
	}

	@Test
	void theConsentDocumentListsTheEventCodesOfTheCachedOdd() throws Exception {
		String cda = consentFor("examples/pap/FindDocuments-P777-orgA.xml");
		assertTrue(cda.contains("<code code=\"UC-LAB-2\" codeSystem=\"1.2.276.0.76.3.1.999.50\" displayName=\"Laborbefunde\"/>"), cda);
		assertTrue(cda.contains("<code code=\"EMERG\" codeSystem=\"1.2.276.0.76.5.999.1\""));
		assertTrue(cda.contains("<id extension=\"P777\" root=\"1.2.276.0.76.3.1.999.3.1\"/>"));
		assertTrue(cda.contains("<name>Praxis Dr. Mueller</name>"));
		assertTrue(cda.contains("templateId root=\"1.3.6.1.4.1.19376.1.5.3.1.1.7\""));
	}

	@Test
	void anOddWithoutCachedMetadataFailsInsteadOfReturningAnEmptyDocument() throws Exception {
		// The uid ending in .2.404 was never queried, so nothing is cached for it.
		Document rq = ODDRepositoryBaseHandlerTest.retrieveRequest("1.2.276.0.76.3.1.999.2", "1.2.276.0.76.3.1.999.1.2.404");
		Element orgId = (Element) rq.getElementsByTagNameNS(WrappedSAMLAssertion.SAML2_NS, "Attribute").item(0);
		// A patient is added to the request so the failure cannot be PatientIdentifierIsNull, as
		// in the base test. The first SAML Attribute is cloned into the same parent, renamed to
		// the XACML resource-id, and the text of its first child is replaced with the P777 patient
		// id.
		Element patient = (Element) orgId.getParentNode().appendChild(orgId.cloneNode(true));
		patient.setAttribute("Name", "urn:oasis:names:tc:xacml:2.0:resource:resource-id");
		patient.getFirstChild().setTextContent("P777^^^&1.2.276.0.76.3.1.999.3.1&ISO");
		SException e = assertThrows(SException.class, () -> HostRun.run("PapOddRepositoryHandler", rq, null));
		// With a patient but no cached metadata, the handler throws UnexpectedError rather than
		// answering with a document that lists nothing.
		assertEquals(SExceptionInfo.UnexpectedError, e.getInfo());
	}

	@Test
	void withoutEventCodesTheNullPolicyIsUsed() throws Exception {
		// The orgNone request gives a cached entry without event codes, so the document carries
		// only the fixed NOPOL code instead of an empty list.
		String cda = consentFor("examples/pap/FindDocuments-P777-orgNone.xml");
		assertTrue(cda.contains("<code code=\"NOPOL\" codeSystem=\"1.2.276.0.76.3.1.999.50\" codeSystemName=\"Einwilligungen\" displayName=\"Keine Einwilligung\"/>"), cda);
	}
}
