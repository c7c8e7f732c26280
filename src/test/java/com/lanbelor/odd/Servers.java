package com.lanbelor.odd;

import java.io.File;
import java.util.Map;

import stubs.server.XdsServer;

/** The stand-in servers, started once per test run on free ports, with the configuration pointed at them. */
public final class Servers {
	private static XdsServer xds;

	private Servers() {
	}

	public static synchronized XdsServer xds() throws Exception {
		if (xds == null) {
			xds = XdsServer.start(0, new File("examples/pap-seed"));
			HostRun.useConfig(Map.of("localhost:8090", "localhost:" + xds.port()));
		}
		return xds;
	}
}
