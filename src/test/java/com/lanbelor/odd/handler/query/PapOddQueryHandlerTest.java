/*
 * Tests PapOddQueryHandler, which answers a query with a generated entry. Its event codes are the
 * use cases the patient's access policy grants to the calling organization. Its author institution
 * comes from the assertion, otherwise from HPD, otherwise from the configuration. Each run starts
 * from an empty registry response, and the policy documents sit on the XDS server seeded by
 * Servers.
 */
package com.lanbelor.odd.handler.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoPAP;
import com.lanbelor.odd.HostRun;
import com.lanbelor.odd.Servers;
import com.lanbelor.odd.data.ODDSrcRqTest;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.values.XdsValueClassification;
import com.lanbelor.xds.util.XdsXml;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class PapOddQueryHandlerTest {
	@BeforeAll
	static void servers() throws Exception {
		Servers.xds();
	}

	static XdsDoc papOdd(String request) throws Exception {
		// The empty response has no documents, so odd() can only find the generated entry.
		return ODDQueryBaseHandlerTest.odd(ODDQueryBaseHandlerTest.parse(HostRun.run("PapOddQueryHandler", request, "examples/query/rsp-empty.xml")));
	}

	static List<String> eventCodes(XdsDoc doc) throws Exception {
		List<String> codes = new ArrayList<>();
		// Each event code is written as value, "@" and its first scheme.
		for (XdsValueClassification c : XdsDoc.T_EventCode.getXValue(doc).<ArrayList<XdsValueClassification>>value())
			codes.add(c.getNodeRepresentation() + "@" + c.getSchemas().get(0));
		return codes;
	}

	@Test
	void theOddCarriesTheUseCasesThePolicyGrantsToTheCaller() throws Exception {
		XdsDoc odd = papOdd("examples/pap/FindDocuments-P777-orgA.xml");
		// UC-LAB-2 comes from the BPPC; UC-EMERGENCY-1 is in the policy value set, which wins over the BPPC code
		assertEquals(List.of("UC-LAB-2@1.2.276.0.76.3.1.999.50", "EMERG@1.2.276.0.76.5.999.1"), eventCodes(odd));
		assertEquals(XdsXml.APPROVED, XdsDoc.T_Status.getXValue(odd).value());
		// The logical id is a urn:uuid and differs from the entry's own UUID.
		assertTrue(XdsDoc.T_LogicalID.getXValue(odd).<String>value().startsWith("urn:uuid:"));
		assertFalse(XdsDoc.T_LogicalID.getXValue(odd).value().equals(odd.getUUID(true)));
		assertEquals("Praxis Dr. Mueller^^^^^^^^^1.2.276.0.76.3.1.999.20", XdsXml.slotValues(authorOf(odd), "authorInstitution").get(0));
		assertEquals(List.of("PID-3|P777^^^&1.2.276.0.76.3.1.999.3.1&ISO", "PID-5|Musterfrau^Erika", "PID-7|19800517"),
				XdsDoc.T_SourcePatientInfo.getXValue(odd).value());
	}

	@Test
	void anOrganizationGrantedNothingGetsAnOddWithoutEventCodes() throws Exception {
		// An organization granted nothing still gets an entry, with an empty event-code list.
		assertEquals(List.of(), eventCodes(papOdd("examples/pap/FindDocuments-P777-orgNone.xml")));
	}

	@Test
	void aNameMissingFromTheAssertionComesFromTheHpdElseFromTheConfiguration() throws Exception {
		String institution = XdsXml.slotValues(authorOf(papOdd("examples/pap/FindDocuments-P777-orgNoName.xml")), "authorInstitution").get(0);
		// The assertion carries no organization name here, so the name comes from the HPD server.
		assertEquals("MVZ Nord^^^^^^^^^1.2.276.0.76.3.1.999.21", institution);

		Document rq = HostRun.read("examples/pap/FindDocuments-P777-orgNoName.xml");
		// The first SAML AttributeValue is set to another organization id, whose name then comes
		// from the configuration.
		rq.getElementsByTagNameNS(WrappedSAMLAssertion.SAML2_NS, "AttributeValue").item(0).setTextContent("1.2.276.0.76.3.1.999.22");
		XdsDoc odd = ODDQueryBaseHandlerTest.odd(ODDQueryBaseHandlerTest.parse(HostRun.run("PapOddQueryHandler", rq, "examples/query/rsp-empty.xml")));
		assertEquals("Versicherten Portal^^^^^^^^^1.2.276.0.76.3.1.999.22", XdsXml.slotValues(authorOf(odd), "authorInstitution").get(0));
	}

	static Element authorOf(XdsDoc doc) {
		// Returns the first rim:Classification child with the author scheme, or null when the
		// entry has none.
		for (Element c : XdsXml.children(doc.getXmlRef(), XdsXml.RIM, "Classification"))
			if (XdsDoc.SCHEME_AUTHOR.equals(c.getAttribute("classificationScheme")))
				return c;
		return null;
	}

	@Test
	void twoPolicyDocumentsFail() throws Exception {
		byte[] policy = Files.readAllBytes(Path.of("examples/pap/policy-P777.xml"));
		// Two policy documents are stored for P778.
		for (int i = 0; i < 2; i++)
			ODDSrcRqTest.submit("P778", "urn:ts:acs:xacml", policy, null);
		Document rq = ODDQueryBaseHandlerTest.forPatient("examples/pap/FindDocuments-P777-orgA.xml", "P778");
		SException e = assertThrows(SException.class, () -> HostRun.run("PapOddQueryHandler", rq, "examples/query/rsp-empty.xml"));
		// The PAP error is wrapped, so its info is read from the cause.
		assertEquals(SExceptionInfoPAP.InvalidXACMLPolicySet, ((SException) e.getCause()).getInfo());
	}
}
