/* Stand-in for the maker's framework class: a criterion a reference range applies under (e.g. age group, sex). */
package com.lanbelor.cda.base.data.entry;

import com.lanbelor.cda.base.data.ConceptDescriptor;

public class Precondition {
	private final ConceptDescriptor criterion;

	public Precondition(ConceptDescriptor criterion) {
		this.criterion = criterion;
	}

	public ConceptDescriptor getCriterion() {
		return criterion;
	}

	@Override
	public String toString() {
		return "Precondition[" + criterion + "]";
	}
}
