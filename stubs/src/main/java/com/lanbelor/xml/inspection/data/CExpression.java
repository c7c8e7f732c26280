/* Stand-in for the maker's framework class: a path such as "A/B[@x='v']/C", split into steps of a
 * local name and [@attr='value'] predicates. */
package com.lanbelor.xml.inspection.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CExpression {
	private static final Pattern PREDICATE = Pattern.compile("\\[@([^=\\]]+)='([^']*)'\\]");

	public static class Step {
		public final String name;
		public final Map<String, String> attrs = new LinkedHashMap<>();

		Step(String name) {
			this.name = name;
		}
	}

	private final List<Step> steps = new ArrayList<>();

	public CExpression(String path) {
		// split at '/' outside of quotes
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		for (char c : path.toCharArray()) {
			if (c == '\'')
				quoted = !quoted;
			if (c == '/' && !quoted) {
				addStep(cur.toString());
				cur.setLength(0);
			} else {
				cur.append(c);
			}
		}
		addStep(cur.toString());
	}

	private void addStep(String text) {
		int bracket = text.indexOf('[');
		Step step = new Step((bracket < 0 ? text : text.substring(0, bracket)).trim());
		Matcher m = PREDICATE.matcher(text);
		while (m.find())
			step.attrs.put(m.group(1).trim(), m.group(2));
		steps.add(step);
	}

	public List<Step> getSteps() {
		return steps;
	}
}
