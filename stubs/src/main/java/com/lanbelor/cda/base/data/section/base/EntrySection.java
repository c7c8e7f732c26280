/* Stand-in for the maker's framework class: a section holding coded entries of one category. */
package com.lanbelor.cda.base.data.section.base;

import com.lanbelor.cda.base.data.ConceptDescriptor;

public abstract class EntrySection extends Section {
	/** The kinds of document content an entry section is written for. */
	public enum EntryCategories {
		GenVitalSignsDocument
	}

	private final EntryCategories entryCategory;

	protected EntrySection(ConceptDescriptor code, String title, EntryCategories entryCategory) {
		super(code, title);
		this.entryCategory = entryCategory;
	}

	public EntryCategories getEntryCategory() {
		return entryCategory;
	}
}
