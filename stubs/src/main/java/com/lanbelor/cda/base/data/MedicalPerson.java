/* Stand-in for the maker's framework class: a person taking part in a document (author, participant, ...) with role and time. */
package com.lanbelor.cda.base.data;

import com.melvitro.cldtouser.IPerson;
import com.melvitro.cldtouser.SpiritUserClientDto;

import java.util.Date;

public class MedicalPerson {
	private SpiritUserClientDto person;
	private String universalId;
	private Date effectiveTime;
	private Date endTime;
	private String typeCode;
	private String classCode;

	public IPerson getPerson() {
		return person;
	}

	public void setPerson(SpiritUserClientDto person) {
		this.person = person;
	}

	/** The root (OID) of the person's id; the person's uid is its extension. */
	public String getUniversalId() {
		return universalId;
	}

	public void setUniversalId(String universalId) {
		this.universalId = universalId;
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

	/** The CDA participation type code, e.g. "PRCP". */
	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

	/** The CDA role class code, e.g. "PROV". */
	public String getClassCode() {
		return classCode;
	}

	public void setClassCode(String classCode) {
		this.classCode = classCode;
	}

	/** True when a person is set. */
	public boolean hasValue() {
		return person != null;
	}

	@Override
	public String toString() {
		return "MedicalPerson[person=" + person + ", universalId=" + universalId + ", typeCode=" + typeCode + ", classCode="
				+ classCode + ", effectiveTime=" + effectiveTime + ", endTime=" + endTime + "]";
	}
}
