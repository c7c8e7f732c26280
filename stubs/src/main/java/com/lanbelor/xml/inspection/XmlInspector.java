/* Stand-in for the maker's framework class: finds the elements reached by a path, matching each
 * step by local name and attribute predicates, the first step being the start element itself. */
package com.lanbelor.xml.inspection;

import com.lanbelor.xml.inspection.data.CExpression.Step;
import com.lanbelor.xml.inspection.data.CNode;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XmlInspector {
	private XmlInspector() {
	}

	/** Adds to result every element the path reaches from start, in document order. */
	public static void compareNodes(List<Node> result, Element start, CNode node) {
		collect(result, start, node.getExpression().getSteps(), 0);
	}

	private static void collect(List<Node> result, Element elem, List<Step> steps, int index) {
		if (!matches(elem, steps.get(index)))
			return;
		if (index == steps.size() - 1) {
			result.add(elem);
			return;
		}
		for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling())
			if (child.getNodeType() == Node.ELEMENT_NODE)
				collect(result, (Element) child, steps, index + 1);
	}

	private static boolean matches(Element elem, Step step) {
		String name = elem.getLocalName() != null ? elem.getLocalName() : elem.getNodeName();
		if (!step.name.equals(name))
			return false;
		for (java.util.Map.Entry<String, String> attr : step.attrs.entrySet())
			if (!elem.hasAttribute(attr.getKey()) || !attr.getValue().equals(elem.getAttribute(attr.getKey())))
				return false;
		return true;
	}

	/** The attribute's value, or null when the node is no element or lacks it. */
	public static String getAttributeValue(Node node, String name) {
		return node instanceof Element && ((Element) node).hasAttribute(name) ? ((Element) node).getAttribute(name) : null;
	}
}
