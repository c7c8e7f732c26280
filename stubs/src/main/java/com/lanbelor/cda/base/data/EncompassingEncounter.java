/* Stand-in for the maker's framework class: the encounter a document belongs to. */
package com.lanbelor.cda.base.data;

import java.util.ArrayList;
import java.util.Date;

public class EncompassingEncounter {
	private Date admitDateTime;
	private Date dischargeDateTime;
	private ConceptDescriptor code;
	private ArrayList<Identifier> encounterIdList;

	public Date getAdmitDateTime() {
		return admitDateTime;
	}

	public void setAdmitDateTime(Date admitDateTime) {
		this.admitDateTime = admitDateTime;
	}

	public Date getDischargeDateTime() {
		return dischargeDateTime;
	}

	public void setDischargeDateTime(Date dischargeDateTime) {
		this.dischargeDateTime = dischargeDateTime;
	}

	public ConceptDescriptor getCode() {
		return code;
	}

	public void setCode(ConceptDescriptor code) {
		this.code = code;
	}

	public ArrayList<Identifier> getEncounterIdList() {
		return encounterIdList;
	}

	public void setEncounterIdList(ArrayList<Identifier> encounterIdList) {
		this.encounterIdList = encounterIdList;
	}

	@Override
	public String toString() {
		return "EncompassingEncounter[encounterIdList=" + encounterIdList + ", code=" + code + ", admitDateTime=" + admitDateTime
				+ ", dischargeDateTime=" + dischargeDateTime + "]";
	}
}
