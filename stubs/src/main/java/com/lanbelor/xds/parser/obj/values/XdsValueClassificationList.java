/* Stand-in for the maker's framework class: a multi-valued coded metadata value. */
package com.lanbelor.xds.parser.obj.values;

import java.util.ArrayList;

public class XdsValueClassificationList extends XdsValueBase {
	private final ArrayList<XdsValueClassification> values;

	public XdsValueClassificationList(ArrayList<XdsValueClassification> values) {
		this.values = values;
	}

	@Override
	protected Object raw() {
		return values;
	}
}
