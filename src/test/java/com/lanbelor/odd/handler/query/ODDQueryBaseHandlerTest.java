/*
 * Tests ODDQueryBaseHandler, which adds a generated document entry, marked by its object type, to
 * a stored-query response. The helpers parse a run's final response, retarget a request to another
 * patient, and find the generated entry. Cases cover FindDocuments against GetAll, a response
 * without a registry object list, registering the entry, a failed response, a missing patient id,
 * and a request that already carries the entry.
 */
package com.lanbelor.odd.handler.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.odd.HostRun;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.xds.parser.XdsSubmitRqQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.util.XdsXml;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ODDQueryBaseHandlerTest {
	static final String Q = "examples/query/";
	/**
	 * Object type that marks the generated entry; odd() returns the first document carrying it.
	 */
	static final String ODD = "urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248";

	public static XdsSubmitRqQueryRspParser parse(HostRun run) {
		// The parser is given no log.
		return new XdsSubmitRqQueryRspParser(run.response().getDocumentElement(), null);
	}

	/** The stored query request of the file, asked for another patient of the local domain. */
	static Document forPatient(String requestFile, String patient) throws Exception {
		Document rq = HostRun.read(requestFile);
		// Overwrites the first rim:Value in the request, which must be the patient id parameter,
		// with the new patient's quoted id in the local domain.
		rq.getElementsByTagNameNS(XdsXml.RIM, "Value").item(0).setTextContent("'" + patient + "^^^&1.2.276.0.76.3.1.999.3.1&ISO'");
		return rq;
	}

	public static XdsDoc odd(XdsSubmitRqQueryRspParser rsp) throws Exception {
		for (XdsDoc doc : rsp.getDocs())
			if (ODD.equals(XdsDoc.T_ObjectType.getXValue(doc).value()))
				return doc;
		// Returns null when no document carries the object type.
		return null;
	}

	@Test
	void findDocumentsGetsOneOddEntryBesideTheRegistrysDocument() throws Exception {
		HostRun run = HostRun.run("ODDQueryBaseHandler", Q + "FindDocuments.xml", Q + "rsp-one-document.xml");
		assertEquals(HandlerTerminationCondition.CONTINUE, run.cond);
		XdsSubmitRqQueryRspParser rsp = parse(run);
		// Two documents: the registry's one plus the added entry. FindDocuments adds no submission
		// set.
		assertEquals(2, rsp.getDocs().size());
		assertEquals(0, rsp.getSubSets().size());
		XdsDoc odd = odd(rsp);
		assertEquals("P123^^^&1.2.276.0.76.3.1.999.3.1&ISO", XdsDoc.T_PatId.getXValue(odd).value());
		// The unique id is generated under this root, so only its prefix is stable between runs.
		assertTrue(XdsDoc.T_UniqueID.getXValue(odd).<String>value().startsWith("1.2.276.0.76.3.1.999.1.1."));
		assertEquals("1.2.276.0.76.3.1.999.2", XdsDoc.T_RepositoryUniqueId.getXValue(odd).value());
		assertEquals(XdsXml.APPROVED, XdsDoc.T_Status.getXValue(odd).value());
		assertEquals("BEF", XdsDoc.T_ClassCode.getXValue(odd).getNodeRepresentation());
		assertEquals("Befundbericht", XdsDoc.T_ClassCode.getXValue(odd).getValue());
		assertEquals("Aktuelle Gesundheitsdaten (On-Demand)", XdsDoc.T_Name.getXValue(odd).value());
	}

	@Test
	void getAllAddsSubmissionSetDocumentAndAssociation() throws Exception {
		XdsSubmitRqQueryRspParser rsp = parse(HostRun.run("ODDQueryBaseHandler", Q + "GetAll.xml", Q + "rsp-one-document.xml"));
		assertEquals(2, rsp.getDocs().size());
		assertEquals(1, rsp.getSubSets().size());
		assertEquals(1, rsp.getAssocs().size());
		// The single association must target the added entry's UUID.
		assertEquals(odd(rsp).getUUID(true), rsp.getAssocs().get(0).getXmlRef().getAttribute("targetObject"));
	}

	@Test
	void aResponseWithoutRegistryObjectListIsRebuiltWithTheOdd() throws Exception {
		// Without a RegistryObjectList, the response is rebuilt with status success and exactly
		// one list holding only the added entry.
		HostRun run = HostRun.run("ODDQueryBaseHandler", Q + "FindDocuments.xml", Q + "rsp-no-list.xml");
		XdsSubmitRqQueryRspParser rsp = parse(run);
		assertEquals(XdsXml.STATUS_SUCCESS, rsp.getBodyRootElem().getAttribute("status"));
		assertEquals(1, XdsXml.children(rsp.getBodyRootElem(), XdsXml.RIM, "RegistryObjectList").size());
		assertEquals(1, rsp.getDocs().size());
		assertEquals(0, rsp.getSubSets().size(), "FindDocuments drops the submission set");

		// The same empty response under another query type keeps the submission set.
		rsp = parse(HostRun.run("ODDQueryBaseHandler", Q + "FindDocumentsByReferenceId.xml", Q + "rsp-no-list.xml"));
		assertEquals(1, rsp.getSubSets().size(), "other queries keep it");
	}

	@Test
	void withoutVirtualEntryOnlyTheEntryIsRegisteredFirst() throws Exception {
		// The register variant registers the entry on the XDS server, so the server must be
		// running first.
		com.lanbelor.odd.Servers.xds();
		// P903 is used only here, so exactly one approved entry is expected in the registry, and
		// it must share the added entry's unique id.
		XdsDoc odd = odd(parse(HostRun.run("ODDQueryBaseHandler-register", forPatient(Q + "FindDocuments.xml", "P903"), Q + "rsp-one-document.xml")));
		XdsSubmitRqQueryRspParser registered = com.lanbelor.odd.data.ODDSrcRqTest.findDocuments("P903", XdsXml.APPROVED);
		assertEquals(1, registered.getDocs().size());
		assertEquals(XdsDoc.T_UniqueID.getXValue(odd).<String>value(), XdsDoc.T_UniqueID.getXValue(registered.getDocs().get(0)).value());
	}

	@Test
	void aFailedResponseIsLeftAsItWas() throws Exception {
		HostRun run = HostRun.run("ODDQueryBaseHandler", Q + "FindDocuments.xml", Q + "rsp-failure.xml");
		// isEqualNode compares the whole DOM tree, so the handler must leave a failure response
		// untouched.
		assertTrue(run.response().isEqualNode(HostRun.read(Q + "rsp-failure.xml")));
	}

	@Test
	void aRequestWithoutPatientIdFails() {
		SException e = assertThrows(SException.class, () -> HostRun.run("ODDQueryBaseHandler", Q + "FindDocuments-no-patient.xml", Q + "rsp-one-document.xml"));
		// The specific error info separates a missing patient id from other failures.
		assertEquals(SExceptionInfoXDS.UnableToReadMetadataAttribute, e.getInfo());
	}

	@Test
	void anEqualApprovedOddInTheRequestStopsTheAdding() throws Exception {
		XdsDoc odd = odd(parse(HostRun.run("ODDQueryBaseHandler", Q + "FindDocuments.xml", Q + "rsp-one-document.xml")));
		Document rq = HostRun.read(Q + "FindDocuments.xml");
		// The entry from a first run is imported into a new RegistryObjectList appended to the
		// request. Importing is needed because the entry belongs to another document.
		Element list = rq.createElementNS(XdsXml.RIM, "rim:RegistryObjectList");
		list.appendChild(rq.importNode(odd.getXmlRef(), true));
		rq.getElementsByTagNameNS(XdsXml.QUERY, "AdhocQueryRequest").item(0).appendChild(list);

		HostRun run = HostRun.run("ODDQueryBaseHandler", rq, Q + "rsp-one-document.xml");
		// With an equal approved entry in the request, nothing is added, only the registry's
		// document remains, and the log says so.
		assertEquals(1, parse(run).getDocs().size());
		assertTrue(run.log.contains("ODD already available"));

		// Once the copied entry is deprecated it no longer counts, and the entry is added again.
		odd.getXmlRef().setAttribute("status", XdsXml.DEPRECATED);
		// The list's child is replaced by a new import because the earlier import is a separate
		// copy, and setAttribute on odd does not reach it.
		list.replaceChild(rq.importNode(odd.getXmlRef(), true), list.getFirstChild());
		assertEquals(2, parse(HostRun.run("ODDQueryBaseHandler", rq, Q + "rsp-one-document.xml")).getDocs().size());
	}
}
