/* Stand-in for the maker's framework class: a text metadata value. */
package com.lanbelor.xds.parser.obj.values;

public class XdsValueString extends XdsValueBase {
	private final String value;

	public XdsValueString(String value) {
		this.value = value;
	}

	@Override
	protected Object raw() {
		return value;
	}
}
