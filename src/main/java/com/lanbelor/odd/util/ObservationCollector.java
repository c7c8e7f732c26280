/*
 * Turns code items from an iterator into observation entries, each built from the item's key,
 * value and five named attributes, and keeps them in one map by item key; createMap returns that
 * map and createList copies its values into a new list.
 */
package com.lanbelor.odd.util;

import com.google.common.collect.Iterators;
import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.model.IteratorCOB;
import com.lanbelor.odd.data.ObservationCodeEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ObservationCollector implements CodeSystemCollector<ObservationCodeEntry> {
	private HashMap<String, ObservationCodeEntry> obsEntryMap = null;

	@Override
	public void extractFromIterator(IteratorCOB<CodeItem> iterator) {
		// Iterators.size walks the iterator to its end, so reset is needed before the loop or no
		// item would be read; a null or empty iterator leaves the map as it was.
		if (iterator != null && Iterators.size(iterator) > 0) {
			iterator.reset();
			// The map is kept across calls, so a second extraction adds to the first and an equal
			// key replaces the earlier entry.
			if (obsEntryMap == null) {
				obsEntryMap = new HashMap<>();
			}
			while (iterator.hasNext()) {
				final CodeItem ci = iterator.next();
				if (ci != null) {
					final String code = ci.getKey();
					final String display = ci.getValue();
					final String system = ci.getAttrVal("system");
					final String systemName = ci.getAttrVal("systemName");
					final String dataType = ci.getAttrVal("dataType");
					final String templateIds = ci.getAttrVal("templateIds");
					final String fhirQueryParameter = ci.getAttrVal("fhirQueryParameter");
					obsEntryMap.put(code, new ObservationCodeEntry(code, display, system, systemName, dataType,
							templateIds, fhirQueryParameter));
				}
			}
		}
	}

	@Override
	public HashMap<String, ObservationCodeEntry> createMap() {
		// Returns the held map itself, or null if no non-empty iterator was ever extracted.
		return obsEntryMap;
	}

	@Override
	public List<ObservationCodeEntry> createList() {
		final List<ObservationCodeEntry> list = new ArrayList<ObservationCodeEntry>();
		// Needs a prior extraction that created the map; list order follows the hash map's key
		// order, not the iterator's order.
		for (final String key : obsEntryMap.keySet()) {
			list.add(obsEntryMap.get(key));
		}
		return list;
	}

	@Override
	public String toString() {
		return "ObservationCollector [obsEntryMap=" + obsEntryMap + "]";
	}
}
