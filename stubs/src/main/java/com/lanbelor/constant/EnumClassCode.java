/* Stand-in for the maker's framework class: CDA class codes of participations (encounter and role classes). */
package com.lanbelor.constant;

public enum EnumClassCode {
	Encounter("ENC"), Assigned("ASSIGNED"), Agent("AGNT"), Caregiver("CAREGIVER"), EmergencyContact("ECON"), Guardian("GUARD"),
	NextOfKin("NOK"), Patient("PAT"), PersonalRelationship("PRS"), Provider("PROV");

	private final String code;

	EnumClassCode(String code) {
		this.code = code;
	}

	/** The constant whose code equals the FHIR code, or null. */
	public static EnumClassCode getClassCode(String fhirCode) {
		for (EnumClassCode cls : values())
			if (cls.code.equals(fhirCode))
				return cls;
		return null;
	}

	@Override
	public String toString() {
		return code;
	}
}
