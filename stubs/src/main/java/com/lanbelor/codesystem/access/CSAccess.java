/* Stand-in for the maker's framework class: opens a code system of the configuration in a language. */
package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.ConfigReader;

public class CSAccess {
	private final CodeSystemDef def;
	private final String lang;

	public CSAccess(CodeSystemDef def, String lang) {
		this.def = def;
		this.lang = lang;
	}

	/** The code system in the language asked for, else the one without a language. */
	public SpiritCodeSystem cs() throws CodeSystemException {
		SpiritCodeSystem fallback = null;
		for (CodeObject child : ConfigReader.global().getChilds()) {
			if (child instanceof SpiritCodeSystem && def.name().equals(child.getKey())) {
				String csLang = child.getAttrVal("lang");
				if (csLang != null && csLang.equals(lang))
					return (SpiritCodeSystem) child;
				if (csLang == null)
					fallback = (SpiritCodeSystem) child;
			}
		}
		if (fallback == null)
			throw new CodeSystemException("Code system '" + def + "' not configured");
		return fallback;
	}
}
