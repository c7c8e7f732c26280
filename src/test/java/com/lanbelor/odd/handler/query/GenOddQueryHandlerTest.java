/*
 * Checks that GenOddQueryHandler adds a generated entry only for patients with observations. The
 * sample patient gets two documents, the registry's and the generated one, while P456 gets only
 * the registry's. The servers are started once before all tests so the observation data can be
 * reached.
 */
package com.lanbelor.odd.handler.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanbelor.odd.HostRun;
import com.lanbelor.odd.Servers;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class GenOddQueryHandlerTest {
	@BeforeAll
	static void servers() throws Exception {
		Servers.xds();
	}

	@Test
	void onlyAPatientWithObservationsGetsTheOdd() throws Exception {
		HostRun run = HostRun.run("GenOddQueryHandler", "examples/query/FindDocuments.xml", "examples/query/rsp-one-document.xml");
		assertEquals(2, ODDQueryBaseHandlerTest.parse(run).getDocs().size());
		// P456 gets no generated entry, so only the response's one document remains.
		run = HostRun.run("GenOddQueryHandler", "examples/vital/FindDocuments-P456.xml", "examples/query/rsp-one-document.xml");
		assertEquals(1, ODDQueryBaseHandlerTest.parse(run).getDocs().size());
	}

	@Test
	void observationsUnderAConfiguredCodeAloneGetTheOdd() throws Exception {
		// P789's observations sit under a configured code only, and that still earns the generated
		// entry.
		Document rq = ODDQueryBaseHandlerTest.forPatient("examples/query/FindDocuments.xml", "P789");
		assertEquals(2, ODDQueryBaseHandlerTest.parse(HostRun.run("GenOddQueryHandler", rq, "examples/query/rsp-one-document.xml")).getDocs().size());
	}
}
