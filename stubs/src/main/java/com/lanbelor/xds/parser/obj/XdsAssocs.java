/* Stand-in for the maker's framework class: a list of XdsAssoc objects. */
package com.lanbelor.xds.parser.obj;

public class XdsAssocs extends XdsContainerBase<XdsAssoc> {
	private static final long serialVersionUID = 1L;
}
