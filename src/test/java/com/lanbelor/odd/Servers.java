/*
 * Starts one XDS server seeded from examples/pap-seed and two FHIR servers, all on system-chosen
 * ports (port 0), once per JVM. It then rewrites the configuration's fixed ports 8090, 8081 and
 * 8082 to the real ones. Tests call xds() before any run that needs these servers, and later calls
 * return the same server.
 */
package com.lanbelor.odd;

import java.io.File;
import java.util.Map;

import stubs.server.FhirServer;
import stubs.server.XdsServer;

/** The stand-in servers, started once per test run on free ports, with the configuration pointed at them. */
public final class Servers {
	private static XdsServer xds;

	private Servers() {
	}

	public static synchronized XdsServer xds() throws Exception {
		if (xds == null) {
			xds = XdsServer.start(0, new File("examples/pap-seed"));
			FhirServer cdr = FhirServer.start(0, "/SpiritCDR/REST", new File("examples/cdr"));
			FhirServer hpd = FhirServer.start(0, "/hpd", new File("examples/hpd"));
			HostRun.useConfig(Map.of("localhost:8090", "localhost:" + xds.port(), "localhost:8081", "localhost:" + cdr.port(),
					"localhost:8082", "localhost:" + hpd.port()));
		}
		return xds;
	}
}
