/*
 * Tests the base retrieve handler and provides the two helpers the other repository tests build
 * on. queryOdd runs a query handler so the ODD entry is cached and returns its uniqueId;
 * retrieveRequest fills a retrieve template with a repository id and a document id. A retrieve the
 * handler answers ends with STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE, a response and one attachment.
 * Requests for another repository, another root or another action end with CONTINUE.
 */
package com.lanbelor.odd.handler.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.odd.HostRun;
import com.lanbelor.odd.handler.query.ODDQueryBaseHandlerTest;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.util.XdsXml;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ODDRepositoryBaseHandlerTest {
	/** Queries through the host, so that the ODD entry lands in its cache, and returns its uniqueId. */
	public static String queryOdd(String handlerKey, String request) throws Exception {
		// The third argument is the response file HostRun uses for the query, here one with a
		// single document.
		HostRun query = HostRun.run(handlerKey, request, "examples/query/rsp-one-document.xml");
		// The uniqueId is read with XdsDoc.T_UniqueID from the entry that
		// ODDQueryBaseHandlerTest.odd returns for the parsed query response.
		return XdsDoc.T_UniqueID.getXValue(ODDQueryBaseHandlerTest.odd(ODDQueryBaseHandlerTest.parse(query))).value();
	}

	public static Document retrieveRequest(String repositoryUniqueId, String documentUniqueId) throws Exception {
		Document rq = HostRun.read("examples/retrieve/RetrieveODD-template.xml");
		// Only the first RepositoryUniqueId and DocumentUniqueId elements in the XDSB namespace
		// are overwritten. If the template lacked either element, item(0) would be null and
		// setTextContent would throw a NullPointerException.
		rq.getElementsByTagNameNS(XdsXml.XDSB, "RepositoryUniqueId").item(0).setTextContent(repositoryUniqueId);
		rq.getElementsByTagNameNS(XdsXml.XDSB, "DocumentUniqueId").item(0).setTextContent(documentUniqueId);
		return rq;
	}

	@Test
	void aRetrieveOfAnOddOfThisRepositoryIsAnswered() throws Exception {
		String uid = queryOdd("ODDQueryBaseHandler", "examples/query/GetAll.xml");
		HostRun run = HostRun.run("ODDRepositoryBaseHandler", retrieveRequest("1.2.276.0.76.3.1.999.2", uid), null);
		// A handler that answers the retrieve itself ends with this condition; a request it does
		// not own gives CONTINUE, as the last test shows.
		assertEquals(HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE, run.cond);
		Element root = XdsXml.bodyRoot(run.response().getDocumentElement());
		assertEquals("RetrieveDocumentSetResponse", root.getLocalName());
		assertEquals(XdsXml.STATUS_SUCCESS, XdsXml.child(root, XdsXml.RS, "RegistryResponse").getAttribute("status"));
		Element doc = XdsXml.child(root, XdsXml.XDSB, "DocumentResponse");
		assertEquals(uid, XdsXml.child(doc, XdsXml.XDSB, "DocumentUniqueId").getTextContent());
		assertEquals("urn:oid:1.2.276.0.76.3.1.999", XdsXml.child(doc, XdsXml.XDSB, "HomeCommunityId").getTextContent());
		// Exactly one attachment: the document built for the retrieved uid.
		assertEquals(1, run.trans.data().attachments().size());
	}

	@Test
	void anOddWhosePatientIsNeitherInTheRequestNorInTheCacheFails() {
		// The uid ends in .404 under the ODD root but was never queried, so nothing is cached for
		// it, and the template request names no patient. The handler therefore throws SException
		// with PatientIdentifierIsNull instead of answering.
		SException e = assertThrows(SException.class, () -> HostRun.run("ODDRepositoryBaseHandler", retrieveRequest("1.2.276.0.76.3.1.999.2", "1.2.276.0.76.3.1.999.1.1.404"), null));
		assertEquals(SExceptionInfo.PatientIdentifierIsNull, e.getInfo());
	}

	@Test
	void otherRepositoriesRootsAndActionsContinue() throws Exception {
		// Three requests the handler must pass on. The first is a retrieve file for another
		// repository, and only this case also asserts that no response was written. The second is
		// a document id under 1.2.276.0.76.3.1.999.7 rather than the ODD root. The third is a
		// FindDocuments query, which is not a retrieve at all.
		HostRun run = HostRun.run("ODDRepositoryBaseHandler", "examples/retrieve/RetrieveOther.xml", null);
		assertEquals(HandlerTerminationCondition.CONTINUE, run.cond);
		assertNull(run.response());
		run = HostRun.run("ODDRepositoryBaseHandler", retrieveRequest("1.2.276.0.76.3.1.999.2", "1.2.276.0.76.3.1.999.7.1"), null);
		assertEquals(HandlerTerminationCondition.CONTINUE, run.cond);
		run = HostRun.run("ODDRepositoryBaseHandler", "examples/query/FindDocuments.xml", "examples/query/rsp-one-document.xml");
		assertEquals(HandlerTerminationCondition.CONTINUE, run.cond);
	}
}
