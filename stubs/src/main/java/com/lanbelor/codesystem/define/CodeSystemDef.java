/* Stand-in for the maker's framework class: the code systems of the configuration, by key. */
package com.lanbelor.codesystem.define;

public enum CodeSystemDef {
	XdsCodes, CDA, general
}
