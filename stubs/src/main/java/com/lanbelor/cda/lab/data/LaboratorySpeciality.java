/* Stand-in for the maker's framework class: a laboratory speciality section holding report items. */
package com.lanbelor.cda.lab.data;

import com.lanbelor.cda.base.data.section.base.Section;

import java.util.ArrayList;

public class LaboratorySpeciality extends Section {
	private final ArrayList<LaboratoryReportItem> entryList = new ArrayList<>();

	public LaboratorySpeciality() {
		super(null, null);
	}

	/** Never null. */
	public ArrayList<LaboratoryReportItem> getEntryList() {
		return entryList;
	}

	@Override
	public String toString() {
		return "LaboratorySpeciality[code=" + getCode() + ", entries=" + entryList + "]";
	}
}
