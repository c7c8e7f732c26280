/* Stand-in for the maker's framework class: the CDA participation type codes (HL7 v3 ParticipationType) of participants and recipients. */
package com.lanbelor.constant;

public enum EnumTypeCode {
	Admitter("ADM"), Attender("ATND"), Author("AUT"), Authenticator("AUTHEN"), CallbackContact("CALLBCK"), Consultant("CON"),
	Custodian("CST"), Discharger("DIS"), DataEnterer("ENT"), Escort("ESC"), Indirect("IND"), Informant("INF"),
	LegalAuthenticator("LA"), Participation("PART"), PrimaryInformationRecipient("PRCP"), PrimaryPerformer("PPRF"),
	Performer("PRF"), Referrer("REF"), ReferredBy("REFB"), ReferredTo("REFT"), SecondaryPerformer("SPRF"), Tracker("TRC"),
	Verifier("VRF"), Witness("WIT");

	private final String code;

	EnumTypeCode(String code) {
		this.code = code;
	}

	/** The constant whose code equals the FHIR (v3 ParticipationType) code, or null. */
	public static EnumTypeCode getTypeCode(String fhirTypeCode) {
		for (EnumTypeCode type : values())
			if (type.code.equals(fhirTypeCode))
				return type;
		return null;
	}

	@Override
	public String toString() {
		return code;
	}
}
