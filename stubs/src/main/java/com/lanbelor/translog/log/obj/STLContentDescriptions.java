/* Stand-in for the maker's framework class: common content descriptions. */
package com.lanbelor.translog.log.obj;

public final class STLContentDescriptions {
	public static final String XmlAsText = "XmlAsText";

	private STLContentDescriptions() {
	}
}
