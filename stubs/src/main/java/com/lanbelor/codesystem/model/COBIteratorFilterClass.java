/* Stand-in for the maker's framework class: selects the nodes of the given type. */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

public class COBIteratorFilterClass implements COBIteratorFilter {
	private final Class<?> type;

	public COBIteratorFilterClass(Class<?> type) {
		this.type = type;
	}

	@Override
	public boolean accept(CodeObject cob) {
		return type.isInstance(cob);
	}
}
