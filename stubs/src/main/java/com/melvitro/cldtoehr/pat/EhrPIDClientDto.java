/* Stand-in for the maker's framework class: one patient id with its domain and the kinds of domain it belongs to. */
package com.melvitro.cldtoehr.pat;

import java.util.EnumSet;

public class EhrPIDClientDto {
	private enum Flag {
		LocalXDS, LocalPI, HC, REG
	}

	private String patientID;
	private String patientIDType;
	private EhrDomainClientDto domain;
	private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

	public String getPatientID() {
		return patientID;
	}

	public void setPatientID(String patientID) {
		this.patientID = patientID;
	}

	public EhrDomainClientDto getDomain() {
		return domain;
	}

	public void setDomain(EhrDomainClientDto domain) {
		this.domain = domain;
	}

	public void setPatientIDType(String patientIDType) {
		this.patientIDType = patientIDType;
	}

	/** Marks the id as one of the local XDS affinity domain. */
	public void setFlagLocalXDS() {
		flags.add(Flag.LocalXDS);
	}

	/** Marks the id as a local patient identifier. */
	public void setFlagLocalPI() {
		flags.add(Flag.LocalPI);
	}

	/** Marks the id as a health card (insurance) number. */
	public void setFlagHC() {
		flags.add(Flag.HC);
	}

	/** Marks the id as a registration (legal) id. */
	public void setFlagREG() {
		flags.add(Flag.REG);
	}

	/** The HL7 CX form plus type and flags, e.g. "4711^^^&1.2.3&ISO^PI [LocalXDS]". */
	@Override
	public String toString() {
		return patientID + "^^^" + domain + (patientIDType != null ? "^" + patientIDType : "") + (flags.isEmpty() ? "" : " " + flags);
	}
}
