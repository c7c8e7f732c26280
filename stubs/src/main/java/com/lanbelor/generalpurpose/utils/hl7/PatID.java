/* Stand-in for the maker's framework interface: an HL7 CX patient identifier. */
package com.lanbelor.generalpurpose.utils.hl7;

public interface PatID {
	/** The id alone. */
	String getID();

	/** The XDS form "id^^^&oid&ISO". */
	String getXdsCX();
}
