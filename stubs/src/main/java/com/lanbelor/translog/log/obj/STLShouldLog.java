/* Stand-in for the maker's framework class: the lowest level a log writes. */
package com.lanbelor.translog.log.obj;

public class STLShouldLog {
	private final STLLevel minLevel;

	public STLShouldLog(STLLevel minLevel) {
		this.minLevel = minLevel;
	}

	public boolean level(STLLevel level) {
		return level.ordinal() >= minLevel.ordinal();
	}

	public boolean debug() {
		return level(STLLevel.DEBUG);
	}
}
