/* Stand-in for the maker's framework class: an intended recipient of a submission set. */
package com.lanbelor.xds.metadata;

public class IntendedRecipient {
	private final String organization;
	private final String person;
	private final String telecom;

	public IntendedRecipient(String organization, String person, String telecom) {
		this.organization = organization;
		this.person = person;
		this.telecom = telecom;
	}

	/** The XDS value "organization|person|telecom". */
	public String toXdsValue() {
		return (organization != null ? organization : "") + "|" + (person != null ? person : "") + "|" + (telecom != null ? telecom : "");
	}

	@Override
	public String toString() {
		return toXdsValue();
	}
}
