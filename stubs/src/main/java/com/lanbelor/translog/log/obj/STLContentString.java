/* Stand-in for the maker's framework class: text content for a log. */
package com.lanbelor.translog.log.obj;

public class STLContentString extends STLContent {
	private final String text;

	public STLContentString(String text, String description) {
		super(description);
		this.text = text;
	}

	@Override
	public String text() {
		return text;
	}
}
