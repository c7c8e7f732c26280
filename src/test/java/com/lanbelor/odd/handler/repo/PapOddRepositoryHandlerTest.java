package com.lanbelor.odd.handler.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.odd.HostRun;
import com.lanbelor.odd.Servers;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PapOddRepositoryHandlerTest {
	@BeforeAll
	static void servers() throws Exception {
		Servers.xds();
	}

	/** Queries as the given caller, retrieves the ODD entry and returns the document. */
	static String consentFor(String request) throws Exception {
		String uid = ODDRepositoryBaseHandlerTest.queryOdd("PapOddQueryHandler", request);
		HostRun run = HostRun.run("PapOddRepositoryHandler", ODDRepositoryBaseHandlerTest.retrieveRequest("1.2.276.0.76.3.1.999.2", uid), null);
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
	void withoutEventCodesTheNullPolicyIsUsed() throws Exception {
		String cda = consentFor("examples/pap/FindDocuments-P777-orgNone.xml");
		assertTrue(cda.contains("<code code=\"NOPOL\" codeSystem=\"1.2.276.0.76.3.1.999.50\" codeSystemName=\"Einwilligungen\" displayName=\"Keine Einwilligung\"/>"), cda);
	}
}
