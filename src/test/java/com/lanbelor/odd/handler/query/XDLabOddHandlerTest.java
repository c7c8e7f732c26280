/*
 * Tests XDLabOddHandler, run without a prior response. A query for an insured person yields one
 * entry per laboratory composition, built from data on servers started before all tests. A
 * retrieve turns a composition into a CDA report returned as an attachment. The cases cover the
 * entry list, a person without compositions, the report content, a two-document retrieve, and a
 * malformed composition reference.
 */
package com.lanbelor.odd.handler.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.odd.HostRun;
import com.lanbelor.odd.Servers;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.xds.parser.XdsSubmitRqQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.util.XdsXml;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class XDLabOddHandlerTest {
	@BeforeAll
	static void servers() throws Exception {
		Servers.xds();
	}

	@Test
	void oneOddPerCompositionOfTheInsuredPerson() throws Exception {
		XdsSubmitRqQueryRspParser rsp = ODDQueryBaseHandlerTest.parse(HostRun.run("XDLabOddHandler", "examples/xdlab/FindDocuments-A123456789.xml", null));
		List<String> entries = new ArrayList<>();
		for (XdsDoc doc : rsp.getDocs())
			entries.add(XdsDoc.T_UniqueID.getXValue(doc).value() + " " + XdsDoc.T_Name.getXValue(doc).value());
		// Entries in order, each as unique id and title. The unique id equals the composition id.
		assertEquals(List.of("comp-lab-1 Laborbefund Blutbild vom 12.10.2026", "comp-lab-2 Laborbefund Klinische Chemie vom 12.10.2026"), entries);
		XdsDoc first = rsp.getDocs().get(0);
		assertTrue(first.getXmlRef().getTextContent().contains("Labor am Markt^^^^^^^^^1.2.276.0.76.3.1.999.11.5"));
		assertEquals("P500^^^&1.2.276.0.76.3.1.999.3.1&ISO", XdsDoc.T_PatId.getXValue(first).value());
	}

	@Test
	void anInsuredPersonWithoutCompositionsGetsASuccessWithoutOdd() throws Exception {
		Document rq = HostRun.read("examples/xdlab/FindDocuments-A123456789.xml");
		// Replaces the third SAML AttributeValue, the insured person's id, with an id that has no
		// compositions.
		rq.getElementsByTagNameNS(WrappedSAMLAssertion.SAML2_NS, "AttributeValue").item(2).setTextContent("P456^^^&1.2.276.0.76.4.8&ISO");
		XdsSubmitRqQueryRspParser rsp = ODDQueryBaseHandlerTest.parse(HostRun.run("XDLabOddHandler", rq, null));
		assertEquals(XdsXml.STATUS_SUCCESS, rsp.getBodyRootElem().getAttribute("status"));
		// The answer is success with no documents rather than a failure.
		assertEquals(0, rsp.getDocs().size());
	}

	@Test
	void aRetrieveGetsTheLaboratoryReport() throws Exception {
		HostRun run = HostRun.run("XDLabOddHandler", "examples/xdlab/Retrieve-comp-lab-1.xml", null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The report is the first attachment's data, written out in full and decoded as UTF-8.
		run.trans.data().attachments().get(0).getDataHandler().writeTo(out);
		String cda = out.toString("UTF-8");
		assertTrue(cda.contains("<title>Laborbefund Blutbild vom 12.10.2026</title>"), cda);
		assertTrue(cda.contains("<id extension=\"A123456789\" root=\"1.2.276.0.76.4.8\"/>"));
		assertTrue(cda.contains("<family>Musterfrau</family>"));
		assertTrue(cda.contains("<family>Labor</family>"), "author");
		assertTrue(cda.contains("<name>Labor am Markt</name>"), "custodian");
		// The address lines are matched with their exact indentation and newlines, so any change
		// to the report's formatting breaks this check.
		assertTrue(cda.contains("<streetAddressLine>Marktplatz 5</streetAddressLine>\n          <postalCode>10178</postalCode>\n          <city>Berlin</city>"), "FHIR city is the city");
		assertTrue(cda.contains("<value unit=\"g/dL\" value=\"14.2\" xsi:type=\"PQ\"/>"));
		assertTrue(cda.contains("code=\"119297000\""), "specimen");
		// Cuts the text from the organizer start tag to the next "<component" after it. The
		// performer and author checks therefore look only at the organizer before its first
		// component.
		String organizer = cda.substring(cda.indexOf("<organizer "), cda.indexOf("<component", cda.indexOf("<organizer ")));
		// The (?s) flag lets "." match newlines across the cut text.
		assertTrue(organizer.matches("(?s).*<performer typeCode=\"PRF\">\\s*<assignedEntity>\\s*<id extension=\"LANR-123456701\".*"), "performer");
		assertTrue(organizer.matches("(?s).*<author>.*<id extension=\"LANR-123456701\".*"), "results interpreter");
	}

	@Test
	void aRetrieveOfTwoCompositionsReturnsBothReports() throws Exception {
		Document rq = HostRun.read("examples/xdlab/Retrieve-comp-lab-1.xml");
		Element first = (Element) rq.getElementsByTagNameNS(XdsXml.XDSB, "DocumentRequest").item(0);
		// The DocumentRequest is deep-cloned and appended beside the original, then given the
		// second composition id.
		Element second = (Element) first.getParentNode().appendChild(first.cloneNode(true));
		second.getElementsByTagNameNS(XdsXml.XDSB, "DocumentUniqueId").item(0).setTextContent("comp-lab-2");
		HostRun run = HostRun.run("XDLabOddHandler", rq, null);
		NodeList ids = run.response().getElementsByTagNameNS(XdsXml.XDSB, "DocumentUniqueId");
		// The response ids and the attachments follow the request order.
		assertEquals(2, ids.getLength());
		assertEquals("comp-lab-1", ids.item(0).getTextContent());
		assertEquals("comp-lab-2", ids.item(1).getTextContent());
		assertEquals(2, run.trans.data().attachments().size());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		run.trans.data().attachments().get(0).getDataHandler().writeTo(out);
		assertTrue(out.toString("UTF-8").contains("<title>Laborbefund Blutbild vom 12.10.2026</title>"));
	}

	@Test
	void aCompositionReferenceThatIsNotTypeSlashIdFailsTheRetrieve() {
		SException e = assertThrows(SException.class, () -> HostRun.run("XDLabOddHandler", "examples/xdlab/Retrieve-comp-bad.xml", null));
		// A reference not of the form type/id fails the retrieve with a FHIR conversion error.
		assertEquals(SExceptionInfoXDS.FHIRConversionError, e.getInfo());
	}
}
