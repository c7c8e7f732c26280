/* Stand-in for the maker's framework class: a CDA observation entry (code, values, times, performers, reference range). */
package com.lanbelor.cda.base.data.entry;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.Value;

import java.util.ArrayList;
import java.util.Date;

public class Observation {
	private Identifier id;
	private ConceptDescriptor observationType;
	private ArrayList<Identifier> templateIdList = new ArrayList<>();
	private Date effectiveTime;
	private Date endTime;
	private String statusCode;
	private ArrayList<Value> observationValueList = new ArrayList<>();
	private final ArrayList<MedicalPerson> performerList = new ArrayList<>();
	private ArrayList<ConceptDescriptor> interpretationCodeList = new ArrayList<>();
	private String comment;
	private ConceptDescriptor methodCode;
	private Range referencedRange;

	public Identifier getId() {
		return id;
	}

	public void setId(Identifier id) {
		this.id = id;
	}

	public ConceptDescriptor getObservationType() {
		return observationType;
	}

	public void setObservationType(ConceptDescriptor observationType) {
		this.observationType = observationType;
	}

	/** Never null. */
	public ArrayList<Identifier> getTemplateIdList() {
		return templateIdList;
	}

	public void setTemplateIdList(ArrayList<Identifier> templateIdList) {
		this.templateIdList = templateIdList != null ? templateIdList : new ArrayList<>();
	}

	public Date getEffectiveTime() {
		return effectiveTime;
	}

	public void setEffectiveTime(Date effectiveTime) {
		this.effectiveTime = effectiveTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	/** The CDA act status code, e.g. "completed". */
	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	/** Never null; may hold null entries added by callers. */
	public ArrayList<Value> getObservationValueList() {
		return observationValueList;
	}

	public void setObservationValueList(ArrayList<Value> observationValueList) {
		this.observationValueList = observationValueList != null ? observationValueList : new ArrayList<>();
	}

	/** Never null. */
	public ArrayList<MedicalPerson> getPerformerList() {
		return performerList;
	}

	/** Never null. */
	public ArrayList<ConceptDescriptor> getInterpretationCodeList() {
		return interpretationCodeList;
	}

	public void setInterpretationCodeList(ArrayList<ConceptDescriptor> interpretationCodeList) {
		this.interpretationCodeList = interpretationCodeList != null ? interpretationCodeList : new ArrayList<>();
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public ConceptDescriptor getMethodCode() {
		return methodCode;
	}

	public void setMethodCode(ConceptDescriptor methodCode) {
		this.methodCode = methodCode;
	}

	public Range getReferencedRange() {
		return referencedRange;
	}

	public void setReferencedRange(Range referencedRange) {
		this.referencedRange = referencedRange;
	}

	/** True when the type has a code or a value with content is set. */
	public boolean hasValue() {
		if (observationType != null && observationType.hasValue())
			return true;
		for (Value value : observationValueList)
			if (value != null && value.hasValue())
				return true;
		return false;
	}

	@Override
	public String toString() {
		return "Observation[id=" + id + ", type=" + observationType + ", templateIds=" + templateIdList + ", statusCode=" + statusCode
				+ ", effectiveTime=" + effectiveTime + ", endTime=" + endTime + ", values=" + observationValueList
				+ ", interpretationCodes=" + interpretationCodeList + ", methodCode=" + methodCode + ", referenceRange="
				+ referencedRange + ", comment=" + comment + ", performers=" + performerList.size() + "]";
	}
}
