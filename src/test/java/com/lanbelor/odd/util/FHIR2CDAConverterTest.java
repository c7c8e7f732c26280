/*
 * Runs FHIR2CDAConverter.main with System.out redirected to a UTF-8 buffer. It checks the printed
 * Specimen JSON, the mapped specimen fields including the code system OID, and the message printed
 * when the same specimen id is loaded a second time from the cache.
 */
package com.lanbelor.odd.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class FHIR2CDAConverterTest {
	@Test
	void mainMapsTheSpecimenTwiceTheSecondTimeFromTheCache() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			FHIR2CDAConverter.main(new String[0]);
		} finally {
			// Restored in finally so a throwing main does not leave later tests printing into this
			// buffer.
			System.setOut(old);
		}
		String text = out.toString("UTF-8");
		assertTrue(text.contains("\"resourceType\": \"Specimen\""));
		assertTrue(text.contains("collectionDateTime="), "specimen mapped");
		assertTrue(text.contains("codeSystem=2.16.840.1.113883.6.96"), "SNOMED system mapped to its OID");
		assertTrue(text.contains("Specimen already loaded with resourceID=spec-blood-001"));
	}
}
