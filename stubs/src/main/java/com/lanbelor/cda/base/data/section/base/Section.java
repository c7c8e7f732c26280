/* Stand-in for the maker's framework class: a CDA body section with its code and title. */
package com.lanbelor.cda.base.data.section.base;

import com.lanbelor.cda.base.data.ConceptDescriptor;

public abstract class Section {
	private ConceptDescriptor code;
	private final String title;

	/** A section with this code; the title, when null, is the code's display name. */
	protected Section(ConceptDescriptor code, String title) {
		this.code = code;
		this.title = title;
	}

	public ConceptDescriptor getCode() {
		return code;
	}

	public void setCode(ConceptDescriptor code) {
		this.code = code;
	}

	public String getTitle() {
		return title != null || code == null ? title : code.getDisplay();
	}
}
