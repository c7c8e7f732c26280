/* Stand-in for the maker's framework class: one laboratory report (report code, status, result organizers, specimens). */
package com.lanbelor.cda.lab.data;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.entry.ObservationOrganizer;
import com.lanbelor.cda.base.data.entry.Specimen;

import java.util.ArrayList;

public class LaboratoryReportItem {
	private String statusCode;
	private ConceptDescriptor reportItemCode;
	private final ArrayList<ObservationOrganizer> observationOrganizerList = new ArrayList<>();
	private final ArrayList<Specimen> specimenList = new ArrayList<>();

	/** The CDA act status code, e.g. "completed". */
	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public ConceptDescriptor getReportItemCode() {
		return reportItemCode;
	}

	public void setReportItemCode(ConceptDescriptor reportItemCode) {
		this.reportItemCode = reportItemCode;
	}

	/** Never null. */
	public ArrayList<ObservationOrganizer> getObservationOrganizerList() {
		return observationOrganizerList;
	}

	/** Never null. */
	public ArrayList<Specimen> getSpecimenList() {
		return specimenList;
	}

	@Override
	public String toString() {
		return "LaboratoryReportItem[code=" + reportItemCode + ", statusCode=" + statusCode + ", organizers=" + observationOrganizerList
				+ ", specimens=" + specimenList + "]";
	}
}
