/* Stand-in for the maker's framework class: an interval of two values (low, high), either may be null. */
package com.lanbelor.cda.base.data;

public class ValueInterval {
	private final Value low;
	private final Value high;

	public ValueInterval(Value low, Value high) {
		this.low = low;
		this.high = high;
	}

	public Value getLow() {
		return low;
	}

	public Value getHigh() {
		return high;
	}

	@Override
	public String toString() {
		return "ValueInterval[low=" + low + ", high=" + high + "]";
	}
}
