/* Stand-in for the maker's framework class: a code system of the configuration; its children are
 * value sets (code lists) holding the codes. */
package com.lanbelor.codesystem.access;

import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;
import com.lanbelor.valueset.model.interfaces.SchemeSetSystem;

public class SpiritCodeSystem extends CodeObject implements SchemeSetSystem {

	/** The first code with this key in any value set of the system, or null. */
	@Override
	public CodeItem getCI(String key) {
		CodeItem own = super.getCI(key);
		if (own != null)
			return own;
		for (CodeObject child : getChilds()) {
			CodeItem ci = child.getCI(key);
			if (ci != null)
				return ci;
		}
		return null;
	}

	@Override
	public Code code(SchemeSetDefinition definition, String key) {
		CodeItem set = super.getCI(definition.name());
		return set == null ? null : set.getCI(key);
	}
}
