/* Stand-in for the maker's framework class: a code list parameter of a stored query. */
package com.lanbelor.xds.query.stored.parameter;

import java.util.List;

public class CodeQueryParameter {
	private final List<String> codes;

	/** Codes in the form "code^^scheme". */
	public CodeQueryParameter(List<String> codes) {
		this.codes = codes;
	}

	/** The slot value, e.g. ('a^^s1','b^^s2'). */
	public String slotValue() {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < codes.size(); i++)
			sb.append(i > 0 ? "," : "").append("'").append(codes.get(i)).append("'");
		return sb.append(")").toString();
	}
}
