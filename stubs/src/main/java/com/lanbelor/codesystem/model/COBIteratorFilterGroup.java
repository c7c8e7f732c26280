/* Stand-in for the maker's framework class: selects the nodes that every filter of the group
 * selects. */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

public class COBIteratorFilterGroup implements COBIteratorFilter {
	private final COBIteratorFilter[] filters;

	public COBIteratorFilterGroup(COBIteratorFilter[] filters) {
		this.filters = filters;
	}

	@Override
	public boolean accept(CodeObject cob) {
		for (COBIteratorFilter filter : filters)
			if (!filter.accept(cob))
				return false;
		return true;
	}
}
