/*
 * Tests three pieces of the observation-code data. ObservationCollector merges code lists into
 * code entries and fills defaults. CdrObservation resolves display names, code systems and value
 * coding. GenOddCdrEntry groups single observations and organizers by code. The codes helper
 * builds an in-memory code list from triples of code, display and attribute string.
 */
package com.lanbelor.odd.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.cda.base.data.entry.Observation;
import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.odd.data.CdrObservation.GenObservationCodes;
import com.lanbelor.odd.util.ObservationCollector;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ObservationDataTest {
	static final STL LOG = new STL(new STLShouldLog(STLLevel.ERROR), System.out);

	/**
	 * Arguments come in triples: code, display, and an attribute string such as
	 * "system=9.9;dataType=CD". The attribute string is split at ";" and then "=", and an empty
	 * string gives no attributes. Each child item is attached to the list through the parent
	 * argument.
	 */
	private static CodeItem codes(String... keyValueAttrs) {
		CodeItem list = new CodeItem();
		list.init("observationCodes", null, null, Map.of(), null);
		for (int i = 0; i < keyValueAttrs.length; i += 3) {
			Map<String, String> attrs = new HashMap<>();
			for (String attr : keyValueAttrs[i + 2].split(";"))
				if (!attr.isEmpty())
					attrs.put(attr.split("=")[0], attr.split("=")[1]);
			new CodeItem().init(keyValueAttrs[i], keyValueAttrs[i + 1], null, attrs, list);
		}
		return list;
	}

	@Test
	void collectorFillsDefaultsAndLaterCodesReplaceEarlierOnes() {
		ObservationCollector collector = new ObservationCollector();
		// An empty list leaves the collector with no entries, so createMap returns null rather
		// than an empty map.
		collector.extractFromIterator(codes().iteratorCI());
		assertNull(collector.createMap());
		assertEquals("ObservationCollector [obsEntryMap=null]", collector.toString());

		collector.extractFromIterator(codes("2708-6", "O2", "", "718-7", "Hb", "system=9.9;systemName=X;dataType=CD;templateIds=1.1,2.2;fhirQueryParameter=component-code").iteratorCI());
		// A later list with the same code replaces the earlier display, so 2708-6 ends as
		// "Sauerstoff" and the map still has two entries.
		collector.extractFromIterator(codes("2708-6", "Sauerstoff", "").iteratorCI());
		HashMap<String, ObservationCodeEntry> map = collector.createMap();
		assertEquals(2, map.size());
		assertEquals(2, collector.createList().size());

		ObservationCodeEntry o2 = map.get("2708-6");
		assertEquals("Sauerstoff", o2.getDisplay());
		// With no attributes, the code system, system name, data type PQ, query parameter "code"
		// and one template id all come from defaults.
		assertEquals("2.16.840.1.113883.6.1", o2.getCodeSystem());
		assertEquals("LOINC", o2.getCodeSystemName());
		assertEquals("PQ", o2.getDataType());
		assertEquals("code", o2.getFhirQueryParameter());
		assertEquals("1.3.6.1.4.1.19376.1.5.3.1.4.13", o2.getTemplateIdList().get(0).getRoot());

		ObservationCodeEntry hb = map.get("718-7");
		// Given attributes override the defaults. "1.1,2.2" is split at the comma into two
		// template ids.
		assertEquals("9.9", hb.getCodeSystem());
		assertEquals("CD", hb.getDataType());
		assertEquals("component-code", hb.getFhirQueryParameter());
		assertEquals(2, hb.getTemplateIdList().size());
	}

	@Test
	void cdrObservationResolvesCodesFromTheCdaValueSetThenTheGenericCodes() throws Exception {
		// The code is found in the CDA value set, and the language "de-DE" is cut to "de".
		CdrObservation height = new CdrObservation("8302-2", "de-DE", "180", "cm", "http://unitsofmeasure.org", "cm");
		assertEquals("Körpergröße", height.getObsDisplay());
		assertEquals("2.16.840.1.113883.6.1", height.getObsCodeSystem());
		assertEquals("LOINC", height.getObsCodeSystemName());
		assertEquals("de", height.getLanguage());

		// For a generic code, the value 278149003 in the given system resolves to a display. That
		// display lands in unit, with the system in unitSystem and the system name in unitCode.
		CdrObservation blood = new CdrObservation(GenObservationCodes.BlutgruppeAB0, "de", "278149003", null, "2.16.840.1.113883.2.6.15.22", "BlutgruppeAB0");
		assertEquals("Blutgruppe AB0", blood.getObsDisplay());
		assertEquals("Blutgruppe A Rh(D) positiv", blood.getUnit());
		assertEquals("2.16.840.1.113883.6.96", blood.getUnitSystem());
		assertEquals("SNOMED CT", blood.getUnitCode());

		// An unknown value falls back to the code's own display as unit and LOINC_CODE as unit
		// system.
		CdrObservation unknownValue = new CdrObservation(GenObservationCodes.BlutgruppeAB0, "de", "999", "", null, null);
		assertEquals("Blutgruppe AB0", unknownValue.getUnit());
		assertEquals(CdrObservation.LOINC_CODE, unknownValue.getUnitSystem());

		// A code in neither source keeps the code itself as display and the given system as system
		// name. getCodeFromCdaVS returns null for an unknown code.
		CdrObservation other = new CdrObservation("1234-5", null, "9.9.9", "de", "1", "mg", "u", "mg");
		assertEquals("1234-5", other.getObsDisplay());
		assertEquals("9.9.9", other.getObsCodeSystemName());
		assertNull(CdrObservation.getCodeFromCdaVS("0000-0", "de"));
	}

	@Test
	void vitalSignEntriesAreGroupedByCode() throws Exception {
		GenOddCdrEntry entry = new GenOddCdrEntry();
		// Only 2708-6 is configured: display O2, data type CD and query parameter code-x.
		entry.setObservationCodeMap(makeMap());
		Date now = new Date();
		// The organizer groups two observations under the code 8480-6.
		entry.addObsOrganizerEntry(LOG, "8480-6", now, List.of(
				new CdrObservation("8480-6", "Systolic", "http://loinc.org", "de", "120", "mm[Hg]", "u", "mm[Hg]"),
				new CdrObservation("8462-4", "Diastolic", "http://loinc.org", "de", "80", "mm[Hg]", "u", "mm[Hg]")));
		entry.addObservationEntry(LOG, now, new CdrObservation("2708-6", "de", "97", "%", "u", "%"));
		entry.addObservationEntry(LOG, now, new CdrObservation("4711-1", "X", "1.2", "de", "5", "g", "u", "g"));
		// An organizer with no observations throws and adds nothing.
		assertThrows(Exception.class, () -> entry.addObsOrganizerEntry(LOG, "8480-6", now, List.of()));

		Observation o2 = entry.getObservationMap().get("2708-6").get(0).getObservation();
		assertEquals("O2", o2.getObservationType().getDisplay());
		assertEquals("CD", o2.getObservationValueList().get(0).getDataType());
		Observation unknown = entry.getObservationMap().get("4711-1").get(0).getObservation();
		// An unconfigured code defaults to PQ and keeps "5" as its value code.
		assertEquals("PQ", unknown.getObservationValueList().get(0).getDataType());
		assertEquals("5", unknown.getObservationValueList().get(0).getValue().getCode());
		// Three entries: the organizer plus the two single observations; the failed organizer
		// added none.
		assertEquals(3, entry.getHL7DEVitalSignAsArrayList().size());

		// 8302-2 is listed although it is not in the map, so the code list reaches beyond the
		// configured entries.
		assertTrue(entry.getObservationCodes().containsAll(List.of("8302-2", "2708-6")));
		assertEquals("component-code", entry.getFhirQueryParameter("8480-6"));
		assertEquals("code-x", entry.getFhirQueryParameter("2708-6"));
		// 8480-6, though not in the map, yields component-code; 2708-6 uses its configured code-x;
		// 0000-0 falls back to code.
		assertEquals("code", entry.getFhirQueryParameter("0000-0"));
	}

	private static HashMap<String, ObservationCodeEntry> makeMap() {
		HashMap<String, ObservationCodeEntry> map = new HashMap<>();
		map.put("2708-6", new ObservationCodeEntry("2708-6", "O2", null, null, "CD", null, "code-x"));
		return map;
	}
}
