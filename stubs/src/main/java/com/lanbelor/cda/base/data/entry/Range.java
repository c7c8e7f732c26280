/* Stand-in for the maker's framework class: a reference range (interval and the preconditions it holds under). */
package com.lanbelor.cda.base.data.entry;

import com.lanbelor.cda.base.data.ValueInterval;

import java.util.ArrayList;

public class Range {
	private final ValueInterval interval;
	private final ArrayList<Precondition> preconditionList;

	public Range(ValueInterval interval, ArrayList<Precondition> preconditionList) {
		this.interval = interval;
		this.preconditionList = preconditionList != null ? preconditionList : new ArrayList<>();
	}

	public ValueInterval getInterval() {
		return interval;
	}

	/** Never null. */
	public ArrayList<Precondition> getPreconditionList() {
		return preconditionList;
	}

	@Override
	public String toString() {
		return "Range[" + interval + ", preconditions=" + preconditionList + "]";
	}
}
