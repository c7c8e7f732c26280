/* Stand-in for the maker's framework class: a code list parameter of a stored query (the project only passes null). */
package com.lanbelor.xds.query.stored.parameter;

public class CodeQueryParameter {
}
