/* Stand-in for the maker's framework class: a consent policy acknowledged by a BPPC document. */
package com.lanbelor.cda.bppc.data;

import com.lanbelor.cda.base.data.ConceptDescriptor;

public class BPPCPolicy extends ConceptDescriptor {
	public BPPCPolicy(String code, String display, String codeSystem, String codeSystemName) {
		super(code, display, codeSystem, codeSystemName);
	}
}
