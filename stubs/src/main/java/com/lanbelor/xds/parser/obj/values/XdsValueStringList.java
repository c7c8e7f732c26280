/* Stand-in for the maker's framework class: a multi-valued text metadata value. */
package com.lanbelor.xds.parser.obj.values;

import java.util.ArrayList;

public class XdsValueStringList extends XdsValueBase {
	private final ArrayList<String> values;

	public XdsValueStringList(ArrayList<String> values) {
		this.values = values;
	}

	@Override
	protected Object raw() {
		return values;
	}
}
