/* Stand-in for the maker's framework class: an object's toString as log content. */
package com.lanbelor.translog.log.obj;

public class STLContentObjToString extends STLContent {
	private final Object obj;

	public STLContentObjToString(Object obj, String description) {
		super(description);
		this.obj = obj;
	}

	@Override
	public String text() {
		return String.valueOf(obj);
	}
}
