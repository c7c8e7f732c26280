/* Stand-in for the maker's framework class: a CDA organizer grouping observations (e.g. a blood pressure or a lab battery). */
package com.lanbelor.cda.base.data.entry;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.constant.EnumStatusCode;

import java.util.ArrayList;
import java.util.Date;

public class ObservationOrganizer {
	private Date effectiveTime;
	private ConceptDescriptor type;
	private EnumStatusCode statusCode;
	private final ArrayList<Observation> observationList = new ArrayList<>();
	private final ArrayList<MedicalPerson> performerList = new ArrayList<>();
	private final ArrayList<MedicalPerson> authorList = new ArrayList<>();

	public Date getEffectiveTime() {
		return effectiveTime;
	}

	public void setEffectiveTime(Date effectiveTime) {
		this.effectiveTime = effectiveTime;
	}

	public ConceptDescriptor getType() {
		return type;
	}

	public void setType(ConceptDescriptor type) {
		this.type = type;
	}

	public EnumStatusCode getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(EnumStatusCode statusCode) {
		this.statusCode = statusCode;
	}

	/** Never null. */
	public ArrayList<Observation> getObservationList() {
		return observationList;
	}

	/** Never null. */
	public ArrayList<MedicalPerson> getPerformerList() {
		return performerList;
	}

	/** Never null. */
	public ArrayList<MedicalPerson> getAuthorList() {
		return authorList;
	}

	@Override
	public String toString() {
		return "ObservationOrganizer[type=" + type + ", statusCode=" + statusCode + ", effectiveTime=" + effectiveTime
				+ ", observations=" + observationList + ", performers=" + performerList.size() + ", authors=" + authorList.size() + "]";
	}
}
