/* Stand-in for the maker's framework class: an observation value of a CDA data type (PQ, CD, BL, ST). */
package com.lanbelor.cda.base.data;

public class Value {
	private final String dataType;
	private final ConceptDescriptor value;
	private final ConceptDescriptor unit;
	private final String text;

	/** A coded (CD) or boolean (BL) value; for BL the code is "true" or "false". */
	public Value(String dataType, ConceptDescriptor value) {
		this(dataType, value, null, null);
	}

	/** A physical quantity (PQ): the amount's code is the number as text, the unit's code the unit. */
	public Value(String dataType, ConceptDescriptor amount, ConceptDescriptor unit) {
		this(dataType, amount, unit, null);
	}

	/** A text (ST) value. */
	public Value(String dataType, String text) {
		this(dataType, null, null, text);
	}

	private Value(String dataType, ConceptDescriptor value, ConceptDescriptor unit, String text) {
		this.dataType = dataType;
		this.value = value;
		this.unit = unit;
		this.text = text;
	}

	public String getDataType() {
		return dataType;
	}

	/** The coded value, or for PQ the amount. */
	public ConceptDescriptor getValue() {
		return value;
	}

	/** The unit of a PQ value, else null. */
	public ConceptDescriptor getUnit() {
		return unit;
	}

	/** The text of an ST value, else null. */
	public String getText() {
		return text;
	}

	/** True when the text or the coded value (for PQ the amount) is not empty. */
	public boolean hasValue() {
		return text != null && !text.isEmpty() || value != null && value.hasValue();
	}

	@Override
	public String toString() {
		if (text != null)
			return "Value[" + dataType + ": " + text + "]";
		return "Value[" + dataType + ": " + (value != null ? value.getCode() : null)
				+ (unit != null ? " " + (unit.hasValue() ? unit.getCode() : unit.getDisplay()) : "")
				+ (unit == null && value != null && value.getDisplay() != null ? " (" + value.getDisplay() + ")" : "") + "]";
	}
}
