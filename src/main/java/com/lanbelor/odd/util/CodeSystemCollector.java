/*
 * Contract for a collector that is filled from a code-item iterator and then read back as a
 * string-keyed map or as a list.
 */
package com.lanbelor.odd.util;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.model.IteratorCOB;

import java.util.HashMap;
import java.util.List;

public interface CodeSystemCollector<O> {	
	public void extractFromIterator(IteratorCOB<CodeItem> iterator);
	public HashMap<String, O> createMap();
	public List<O> createList();
}
