/* Stand-in for the maker's framework class: a list of XdsSubSet objects. */
package com.lanbelor.xds.parser.obj;

public class XdsSubSets extends XdsContainerBase<XdsSubSet> {
	private static final long serialVersionUID = 1L;
}
