/* Stand-in for the maker's framework class: orders XDS objects by the text of one tag, e.g. the
 * creation time; objects without the value come last. */
package com.lanbelor.xds.parser.obj.sorter;

import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.values.XdsValueBase;
import com.lanbelor.xds.parser.tags.XdsTagBase;

import java.util.Comparator;

public class XdsObjSorter implements Comparator<XdsObjBase> {
	private final XdsTagBase<?> tag;
	private final boolean descending;

	public XdsObjSorter(XdsTagBase<?> tag, boolean descending) {
		this.tag = tag;
		this.descending = descending;
	}

	private String key(XdsObjBase obj) {
		try {
			XdsValueBase value = tag.getXValue(obj);
			return value == null || value.isEmpty() ? null : value.toString();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public int compare(XdsObjBase a, XdsObjBase b) {
		String ka = key(a);
		String kb = key(b);
		if (ka == null || kb == null)
			return ka == null ? (kb == null ? 0 : 1) : -1;
		return descending ? kb.compareTo(ka) : ka.compareTo(kb);
	}
}
