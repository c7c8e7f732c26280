/* Stand-in for the maker's framework class: opens a code system to read it by value set. */
package com.lanbelor.valueset.model.access;

import com.lanbelor.codesystem.access.CSAccess;
import com.lanbelor.codesystem.define.CodeSystemDef;

public class SchemeSetAccess extends CSAccess {
	public SchemeSetAccess(CodeSystemDef def, String lang) {
		super(def, lang);
	}
}
