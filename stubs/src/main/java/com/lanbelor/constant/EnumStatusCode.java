/* Stand-in for the maker's framework class: the CDA act status codes (HL7 v3 ActStatus). */
package com.lanbelor.constant;

public enum EnumStatusCode {
	Normal("normal"), Active("active"), Aborted("aborted"), Cancelled("cancelled"), Completed("completed"), Held("held"),
	New("new"), Nullified("nullified"), Obsolete("obsolete"), Suspended("suspended");

	private final String code;

	EnumStatusCode(String code) {
		this.code = code;
	}

	/** The constant with this CDA status code, or null. */
	public static EnumStatusCode getStatusCode(String cdaCode) {
		for (EnumStatusCode status : values())
			if (status.code.equals(cdaCode))
				return status;
		return null;
	}

	@Override
	public String toString() {
		return code;
	}
}
