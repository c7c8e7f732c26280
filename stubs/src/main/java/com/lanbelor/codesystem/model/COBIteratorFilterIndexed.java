/* Stand-in for the maker's framework class: selects the nodes with the given key. */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

public class COBIteratorFilterIndexed implements COBIteratorFilter {
	private final String key;

	public COBIteratorFilterIndexed(String key) {
		this.key = key;
	}

	@Override
	public boolean accept(CodeObject cob) {
		return key.equals(cob.getKey());
	}
}
