/* Stand-in for the maker's framework interface: a code of a value set. */
package com.lanbelor.valueset.model.interfaces;

import com.lanbelor.codesystem.access.CodeObject;

public interface Code {
	String getKey();

	String getDisplay();

	String getCodingScheme();

	String getAttrVal(String name);

	/** The code list holding this code; its code() is the code system OID. */
	CodeObject codeSystem();
}
