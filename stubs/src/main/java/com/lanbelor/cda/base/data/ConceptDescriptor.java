/* Stand-in for the maker's framework class: a coded concept (code, display name, code system OID and name). */
package com.lanbelor.cda.base.data;

public class ConceptDescriptor {
	private final String code;
	private final String display;
	private final String codeSystem;
	private final String codeSystemName;

	public ConceptDescriptor(String code, String display) {
		this(code, display, null, null);
	}

	public ConceptDescriptor(String code, String display, String codeSystem, String codeSystemName) {
		this.code = code;
		this.display = display;
		this.codeSystem = codeSystem;
		this.codeSystemName = codeSystemName;
	}

	public String getCode() {
		return code;
	}

	public String getDisplay() {
		return display;
	}

	public String getCodeSystem() {
		return codeSystem;
	}

	public String getCodeSystemName() {
		return codeSystemName;
	}

	/** True when the code is not empty. */
	public boolean hasValue() {
		return code != null && !code.trim().isEmpty();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[code=" + code + ", display=" + display + ", codeSystem=" + codeSystem + ", codeSystemName="
				+ codeSystemName + "]";
	}
}
