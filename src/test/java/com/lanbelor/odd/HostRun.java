/*
 * Test helper that builds a transaction from a request document and an optional prepared response,
 * then runs one named handler on a shared XdsService. It keeps the termination condition, the
 * transaction and the INFO-level log text for assertions. useConfig writes a rewritten copy of the
 * configuration and points ConfigReader at it. service() builds the single service on first use,
 * after registering the model classes.
 */
package com.lanbelor.odd;

import com.lanbelor.config.ConfigReader;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;
import com.lanbelor.translog.soap.STLSoap;
import com.lanbelor.xds.service.XdsService;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xml.creation.XmlCreator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Runs a handler the way the host stand-in (XdsService.main) does, on the project's configuration
 * or on a copy of it with some text replaced (e.g. the ports of servers started by a test).
 */
public final class HostRun {
	/**
	 * Built lazily by service() and shared by every run in the JVM. Access is guarded by the class
	 * lock.
	 */
	private static XdsService service;

	public final HandlerTerminationCondition cond;
	public final XdsTransactionInstance trans;
	public final String log;

	private HostRun(HandlerTerminationCondition cond, XdsTransactionInstance trans, String log) {
		this.cond = cond;
		this.trans = trans;
		this.log = log;
	}

	/** Uses config/susi-config.xml with each key of the map replaced by its value. */
	public static synchronized void useConfig(Map<String, String> replacements) throws Exception {
		// The path is relative, so tests must run from the project root.
		String cfg = Files.readString(Path.of("config/susi-config.xml"));
		// Plain text replacement applied in the map's iteration order. For example,
		// "localhost:8090" becomes "localhost:" plus a started server's port.
		for (Map.Entry<String, String> r : replacements.entrySet())
			cfg = cfg.replace(r.getKey(), r.getValue());
		Path file = Files.createTempFile("susi-config", ".xml");
		Files.writeString(file, cfg);
		// Points ConfigReader at the temporary copy, then resets it so later reads use the new
		// file.
		System.setProperty(ConfigReader.CONFIG_PROPERTY, file.toString());
		ConfigReader.reset();
	}

	private static synchronized XdsService service() throws Exception {
		if (service == null) {
			// The model classes are registered before the configuration is reset, the same order
			// COBClassModelODDTest checks.
			COBClassModelODD.init();
			ConfigReader.reset();
			// Each JVM gets a fresh temporary directory for the service.
			service = new XdsService(Files.createTempDirectory("xds-cache").toFile());
		}
		return service;
	}

	public static HostRun run(String handlerKey, Document request, String responseFile) throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		STLSoap stl = new STLSoap(new STLShouldLog(STLLevel.INFO), new PrintStream(log, true, "UTF-8"));
		Document rsp = responseFile == null ? null : read(responseFile);
		// A null responseFile gives the transaction no prior response; the XDLab tests use this.
		XdsTransactionInstance trans = new XdsTransactionInstance(request, rsp, stl, service());
		HandlerTerminationCondition cond = service().execute(service().loadHandler(handlerKey), trans);
		// Every log part a handler opens must be closed again. A leftover part fails the run even
		// when the handler itself succeeded.
		if (stl.openParts() != 0)
			throw new IllegalStateException("log parts left open: " + stl.openParts());
		// Decoded as UTF-8, matching the encoding of the PrintStream that wrote it.
		return new HostRun(cond, trans, log.toString("UTF-8"));
	}

	public static HostRun run(String handlerKey, String requestFile, String responseFile) throws Exception {
		return run(handlerKey, read(requestFile), responseFile);
	}

	public static Document read(String file) throws Exception {
		return XmlCreator.createDocument(Files.readAllBytes(new File(file).toPath()));
	}

	public Document response() {
		return trans.data().finalResponse();
	}
}
