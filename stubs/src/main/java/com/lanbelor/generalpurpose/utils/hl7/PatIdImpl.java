/* Stand-in for the maker's framework class: a patient identifier parsed from "id^^^&oid&ISO",
 * optionally followed by "^type" (CX.5). */
package com.lanbelor.generalpurpose.utils.hl7;

public class PatIdImpl implements PatID {
	private final String patID;
	private final String assigningAuthority;
	private final String assigningAuthorityType;
	private final String patIDType;

	public PatIdImpl(String cx) {
		String[] comps = cx.split("\\^", -1);
		if (comps.length < 4 || comps[0].isEmpty())
			throw new IllegalArgumentException("Not a CX patient id (id^^^&oid&ISO): " + cx);
		String[] auth = comps[3].split("&", -1);
		this.patID = comps[0];
		this.assigningAuthority = auth.length > 1 ? auth[1] : null;
		this.assigningAuthorityType = auth.length > 2 ? auth[2] : null;
		this.patIDType = comps.length > 4 && !comps[4].isEmpty() ? comps[4] : null;
	}

	public String getPatID() {
		return patID;
	}

	public String getAssigningAuthority() {
		return assigningAuthority;
	}

	public String getAssigningAuthorityType() {
		return assigningAuthorityType;
	}

	public String getPatIDType() {
		return patIDType;
	}

	@Override
	public String getID() {
		return patID;
	}

	@Override
	public String getXdsCX() {
		return patID + "^^^&" + assigningAuthority + "&" + assigningAuthorityType;
	}

	@Override
	public String toString() {
		return getXdsCX();
	}
}
