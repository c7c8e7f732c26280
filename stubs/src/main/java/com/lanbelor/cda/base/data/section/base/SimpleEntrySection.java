/* Stand-in for the maker's framework class: an entry section of a given section type holding a plain list of entries. */
package com.lanbelor.cda.base.data.section.base;

import java.util.ArrayList;
import java.util.List;

public class SimpleEntrySection<T> extends EntrySection {
	private List<T> entryList = new ArrayList<>();

	/** A section with the code and title of sectionType. */
	public SimpleEntrySection(Section sectionType, EntryCategories entryCategory) {
		super(sectionType.getCode(), sectionType.getTitle(), entryCategory);
	}

	/** Never null. */
	public List<T> getEntryList() {
		return entryList;
	}

	public void setEntryList(List<T> entryList) {
		this.entryList = entryList != null ? entryList : new ArrayList<>();
	}

	@Override
	public String toString() {
		return "SimpleEntrySection[code=" + getCode() + ", category=" + getEntryCategory() + ", entries=" + entryList + "]";
	}
}
