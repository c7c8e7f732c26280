/*
 * Runs AppReleaseInfo.main with "-t" while System.out is redirected to a UTF-8 buffer, restores
 * the stream in finally, and checks each expected "name: value" line with contains. The order of
 * the lines and any extra output are not checked.
 */
package com.lanbelor.releaseinfo.susixdsodd;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class AppReleaseInfoTest {
	@Test
	void textViewPrintsEveryValueWithItsName() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			AppReleaseInfo.main(new String[] { "-t" });
		} finally {
			System.setOut(old);
		}
		String text = out.toString("UTF-8");
		for (String line : new String[] { "Project: SusiXdsODD", "Version: 4.0.0", "Build number: 1973", "Build time stamp: 2021-07-15T07:52:28Z",
				"Build host: jenkins 203.0.113.68", "Company: Example Vendor GmbH.", "Mail: office@vendor.example", "Home: http://www.vendor.example" })
			assertTrue(text.contains(line), line);
	}
}
