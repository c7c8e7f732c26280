/* Stand-in for the maker's framework class: a configuration item; inside a code list it is a code
 * whose code system is that list. */
package com.lanbelor.codesystem.access;

import com.lanbelor.valueset.model.interfaces.Code;

public class CodeItem extends CodeObject implements Code {

	@Override
	public String getCodingScheme() {
		String scheme = getAttrVal("codingScheme");
		return scheme != null || getParent() == null ? scheme : getParent().code();
	}

	@Override
	public CodeObject codeSystem() {
		return getParent();
	}
}
