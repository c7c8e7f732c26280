/*
 * Unit tests of ODDUtil's static helpers and one instance helper: entry ownership, new OIDs,
 * patient id domain matching, source and target info strings, and snapshot selection from a parsed
 * XDS query response. The snapshot tests parse src/test/resources/snapshots-query-response.xml
 * afresh on each call. Its five documents are in a fixed order that the isSnapShot test relies on
 * by index. LOG is built with STLLevel.ERROR and writes to System.out.
 */
package com.lanbelor.odd.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;
import com.lanbelor.xds.parser.XdsSubmitRqQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xml.creation.XmlCreator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ODDUtilTest {
	/**
	 * The entry type isMyEntry compares against when its type check flag is true.
	 */
	static final String ODD = "urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248";
	static final String REPO = "1.2.276.0.76.3.1.999.2";
	static final String ROOT = "1.2.276.0.76.3.1.999.1.1";
	public static final STL LOG = new STL(new STLShouldLog(STLLevel.ERROR), System.out);

	@Test
	void mainPrintsTheNextVersion() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The buffer is decoded with the default charset, matching the PrintStream, which also
		// uses it.
		System.setOut(new PrintStream(out, true));
		try {
			ODDUtil.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("new verison 2", out.toString().trim());
	}

	@Test
	void isMyEntryChecksTypeThenRepositoryThenRoot() throws Exception {
		assertTrue(ODDUtil.isMyEntry(REPO, REPO, ROOT, ROOT + ".7", ODD, true, LOG));
		assertFalse(ODDUtil.isMyEntry(REPO, REPO, ROOT, ROOT + ".7", "urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1", true, LOG));
		assertTrue(ODDUtil.isMyEntry(REPO, REPO, ROOT, ROOT + ".7", "other", false, LOG));
		assertFalse(ODDUtil.isMyEntry(REPO, "1.2.3", ROOT, ROOT + ".7", ODD, true, LOG));
		assertFalse(ODDUtil.isMyEntry(REPO, REPO, ROOT, "1.2.3.7", ODD, true, LOG));
		SException e = assertThrows(SException.class, () -> ODDUtil.isMyEntry(REPO, null, ROOT, ROOT + ".7", ODD, true, LOG));
		assertEquals(SExceptionInfoXDS.ValidatedValueIsNull, e.getInfo());
		assertThrows(SException.class, () -> ODDUtil.isMyEntry(REPO, REPO, ROOT, ROOT + ".7", null, true, LOG));
		assertThrows(SException.class, () -> ODDUtil.isMyEntry(REPO, REPO, ROOT, null, ODD, true, LOG));
	}

	@Test
	void newOddOidIsUniqueUnderTheRootOrUnder2_25() {
		// Two calls under the same root give different OIDs, both starting with ROOT + ".". A null
		// or blank root gives 2.25 followed by digits only.
		String a = ODDUtil.newODD_OID(ROOT);
		String b = ODDUtil.newODD_OID(ROOT);
		assertTrue(a.startsWith(ROOT + "."), a);
		assertFalse(a.equals(b));
		assertTrue(ODDUtil.newODD_OID(null).matches("2\\.25\\.\\d+"));
		assertTrue(ODDUtil.newODD_OID("").matches("2\\.25\\.\\d+"));
	}

	@Test
	void patIdDomainMustMatchTheWholeId() {
		String pid = "P123^^^&1.2.276.0.76.3.1.999.3.1&ISO";
		// The pattern must match the whole id, not just part of it. ".*&...&ISO" succeeds, while
		// "1\\.2\\.276" fails although the id contains it. A null id gives false instead of
		// throwing.
		assertTrue(ODDUtil.isPatIdDomainMatching(pid, ".*&1\\.2\\.276\\.0\\.76\\.3\\.1\\.999\\.3\\.1&ISO", LOG));
		assertFalse(ODDUtil.isPatIdDomainMatching(pid, "1\\.2\\.276", LOG));
		assertFalse(ODDUtil.isPatIdDomainMatching(null, ".*", LOG));
	}

	@Test
	void srcRecTargetInfoLeavesAMissingNamePartEmpty() {
		// With only the third argument set, the single entry keeps the empty first component of
		// PID-5, so the text begins with "^".
		assertEquals(List.of("PID-5|^Erika"), new ODDUtil().getSrcRecTargetInfo(null, null, "Erika", null));
	}

	private XdsSubmitRqQueryRspParser snapshots() throws Exception {
		byte[] xml = Files.readAllBytes(Path.of("src/test/resources/snapshots-query-response.xml"));
		return new XdsSubmitRqQueryRspParser(XmlCreator.createDocument(xml).getDocumentElement(), LOG);
	}

	@Test
	void lastSnapShotIsTheNewestOwnedStableMarkedOneNotDeprecated() throws Exception {
		// newest first: c (on-demand type), b (deprecated), d (other repository), a, e (no marker)
		LastSnapShot snap = ODDUtil.getLastSnapShot(snapshots(), "MD5-SCHEMA", REPO, ROOT, LOG);
		// With MD5-SCHEMA, c, b and d are passed over for the reasons listed above, so every value
		// comes from a: its UUID, uniqueId ROOT.101, the md5 a1b2c3 and version 3.
		assertEquals("urn:uuid:snap-a", snap.getLastSnapShotUUID());
		assertEquals(ROOT + ".101", snap.getLastSnapShotUniqueId());
		assertEquals("a1b2c3", snap.getLastSnapShotDocMd5String());
		assertEquals(3, snap.getVersion());

		// A null schema changes the choice: the md5 ffee01 belongs to another document than a.
		// With OTHER-SCHEMA no document qualifies, so the result is null.
		snap = ODDUtil.getLastSnapShot(snapshots(), null, REPO, ROOT, LOG);
		assertEquals("ffee01", snap.getLastSnapShotDocMd5String());

		assertNull(ODDUtil.getLastSnapShot(snapshots(), "OTHER-SCHEMA", REPO, ROOT, LOG));
	}

	@Test
	void isSnapShotNeedsStableTypeOwnershipAndMarker() throws Exception {
		XdsSubmitRqQueryRspParser parser = snapshots();
		// In file order, only a and b are snapshots. b counts although it is deprecated;
		// getLastSnapShot skips it separately. c has the other type, d another repository and e no
		// marker.
		String[] expected = { "urn:uuid:snap-a:true", "urn:uuid:snap-b:true", "urn:uuid:snap-c:false", "urn:uuid:snap-d:false", "urn:uuid:snap-e:false" };
		for (int i = 0; i < expected.length; i++) {
			// Index i pairs with expected[i] only because getDocs() keeps the file's document
			// order.
			XdsDoc doc = parser.getDocs().get(i);
			assertEquals(expected[i], doc.getUUID(false) + ":" + ODDUtil.isSnapShot(doc, "MD5-SCHEMA", REPO, ROOT, LOG));
		}
	}
}
