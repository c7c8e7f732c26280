/* Stand-in for the maker's framework class: selects configuration nodes. */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

public interface COBIteratorFilter {
	boolean accept(CodeObject cob);
}
