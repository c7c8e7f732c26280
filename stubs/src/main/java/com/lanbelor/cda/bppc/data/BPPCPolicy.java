/* Stand-in for the maker's framework class: a consent policy acknowledged by a BPPC document. */
package com.lanbelor.cda.bppc.data;

public class BPPCPolicy {
	private final String code;
	private final String display;
	private final String codeSystem;
	private final String codeSystemName;

	public BPPCPolicy(String code, String display, String codeSystem, String codeSystemName) {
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

	@Override
	public String toString() {
		return "BPPCPolicy[code=" + code + ", display=" + display + ", codeSystem=" + codeSystem + ", codeSystemName=" + codeSystemName
				+ "]";
	}
}
