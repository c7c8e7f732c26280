/*
 * Tests GenOddCdrHandler end to end through the host: a query first caches an ODD entry, then a
 * retrieve of that entry makes the handler build a CDA, which is read from the first response
 * attachment. The checks cover the patient id, the observation values, the organizer count and
 * which blood group entries appear. One test edits the configuration file named by the
 * ConfigReader property in place, so the others rely on its finally block putting the file back.
 * The last test runs the handler's main in a child JVM against a local FHIR server.
 */
package com.lanbelor.odd.handler.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.config.ConfigReader;
import com.lanbelor.odd.HostRun;
import com.lanbelor.odd.Servers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.server.FhirServer;

class GenOddCdrHandlerTest {
	/**
	 * Runs Servers.xds() once for the class, before any of the queries and retrieves below.
	 */
	@BeforeAll
	static void servers() throws Exception {
		Servers.xds();
	}

	/**
	 * The query must come first: queryOdd runs GenOddQueryHandler so the entry is cached and
	 * returns its uniqueId. Only then does a retrieve of that uid from repository
	 * 1.2.276.0.76.3.1.999.2 reach GenOddCdrHandler. ODDRepositoryBaseHandlerTest shows that a
	 * retrieve of an uncached uid whose request names no patient fails.
	 */
	static String vitalSigns() throws Exception {
		String uid = ODDRepositoryBaseHandlerTest.queryOdd("GenOddQueryHandler", "examples/query/FindDocuments.xml");
		HostRun run = HostRun.run("GenOddCdrHandler", ODDRepositoryBaseHandlerTest.retrieveRequest("1.2.276.0.76.3.1.999.2", uid), null);
		ByteArrayOutputStream cda = new ByteArrayOutputStream();
		// The CDA is the first attachment of the transaction data, written out as bytes and
		// decoded as UTF-8.
		run.trans.data().attachments().get(0).getDataHandler().writeTo(cda);
		return cda.toString("UTF-8");
	}

	static int count(String text, String part) {
		// Counts occurrences of part taken literally, since quote turns off regex meaning. Limit
		// -1 keeps trailing empty strings: "a<o b<o" split on "<o" gives ["a", " b", ""], so 3 - 1
		// = 2. Without -1 the trailing "" would be dropped and a text ending in part would count
		// one too few.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void theCdaListsThePatientsObservations() throws Exception {
		String cda = vitalSigns();
		assertTrue(cda.contains("<id extension=\"P123\" root=\"1.2.276.0.76.3.1.999.3.1\"/>"));
		assertTrue(cda.contains("<value unit=\"cm\" value=\"180\" xsi:type=\"PQ\"/>"), cda);
		assertTrue(cda.contains("<value unit=\"kg\" value=\"75.5\" xsi:type=\"PQ\"/>"));
		assertTrue(cda.contains("<value unit=\"%\" value=\"97\" xsi:type=\"PQ\"/>"), "configured observation code");
		// the diastolic code came with the systolic panel, so it is not queried again: one organizer
		assertEquals(1, count(cda, "<organizer"));
		assertEquals(1, count(cda, "code=\"8462-4\""));
		// only the newest blood group
		assertTrue(cda.contains("code=\"278149003\""));
		assertFalse(cda.contains("code=\"112144000\""));
	}

	@Test
	void allBloodGroupsWhenConfigured() throws Exception {
		String config = System.getProperty(ConfigReader.CONFIG_PROPERTY);
		// The file is rewritten on disk and ConfigReader.reset() makes the next read see it.
		// replace only matches the exact text showAllBloodEntries="false", so different spacing or
		// quoting in the file would change nothing and the assertion would fail.
		Files.writeString(Path.of(config), Files.readString(Path.of(config)).replace("showAllBloodEntries=\"false\"", "showAllBloodEntries=\"true\""));
		ConfigReader.reset();
		try {
			String cda = vitalSigns();
			assertTrue(cda.contains("code=\"278149003\"") && cda.contains("code=\"112144000\""));
		} finally {
			// Restores "false" and resets again even when the assertion fails, so the other tests
			// still see only the newest blood group.
			Files.writeString(Path.of(config), Files.readString(Path.of(config)).replace("showAllBloodEntries=\"true\"", "showAllBloodEntries=\"false\""));
			ConfigReader.reset();
		}
	}

	@Test
	void mainReachesItsFixedCdrThroughAHostsFileEntry() throws Exception {
		FhirServer cdr;
		// The server is bound to the fixed port 8081 and path /SpiritCDR/REST that the child
		// process reaches once cdr.example resolves locally. A BindException aborts the test, so a
		// busy port shows as skipped rather than failed.
		try {
			cdr = FhirServer.start(8081, "/SpiritCDR/REST", new File("examples/cdr"));
		} catch (java.net.BindException e) {
			Assumptions.abort("port 8081 is in use");
			return;
		}
		try {
			Path hosts = Files.createTempFile("hosts", "");
			Files.writeString(hosts, "127.0.0.1 cdr.example\n");
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djdk.net.hosts.file=" + hosts,
					"-cp", System.getProperty("java.class.path"), GenOddCdrHandler.class.getName()).redirectErrorStream(true).start();
			// The output is read to its end before waitFor, so the child cannot block on a full
			// pipe; the 60 second wait then only covers process exit.
			String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue(), out);
			assertTrue(out.contains("creating document done! CDA : <?xml"), out);
			assertTrue(out.contains("<value unit=\"cm\" value=\"172\" xsi:type=\"PQ\"/>"));
			assertEquals(1, count(out, "<organizer"));
			// (?s) lets .* cross line breaks. The pattern requires the element with code 882-1 to
			// be followed, with only whitespace between, by statusCode, effectiveTime and then a
			// value with code 278149003, so that code must be this observation's own value.
			assertTrue(out.matches("(?s).*code=\"882-1\"[^>]*/>\\s*<statusCode[^>]*/>\\s*<effectiveTime[^>]*/>\\s*<value code=\"278149003\".*"), "882-1 value code");
		} finally {
			// Stopped in finally so port 8081 is freed even when an assertion fails.
			cdr.stop();
		}
	}
}
