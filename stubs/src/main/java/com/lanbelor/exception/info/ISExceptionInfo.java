/* Stand-in for the maker's framework type: what every SExceptionInfo* constant offers. */
package com.lanbelor.exception.info;

public interface ISExceptionInfo {
	String name();
}
