/* Stand-in for the maker's framework class: a described piece of content added to a log. */
package com.lanbelor.translog.log.obj;

public abstract class STLContent {
	private final String description;

	protected STLContent(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public abstract String text();
}
