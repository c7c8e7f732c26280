/* Stand-in for the maker's framework interface: a code system read by value set. */
package com.lanbelor.valueset.model.interfaces;

public interface SchemeSetSystem {
	/** The code with this key in the value set, or null. */
	Code code(SchemeSetDefinition definition, String key);
}
