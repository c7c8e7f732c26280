/* Stand-in for the maker's framework class: log levels, lowest first. */
package com.lanbelor.translog.log.obj;

public enum STLLevel {
	TRACE, DEBUG, INFO, WARN, ERROR
}
