/* Stand-in for the maker's framework class: the node pattern that XmlInspector compares against. */
package com.lanbelor.xml.inspection.data;

public class CNode {
	private final CExpression expression;

	public CNode(CExpression expression) {
		this.expression = expression;
	}

	public CExpression getExpression() {
		return expression;
	}
}
