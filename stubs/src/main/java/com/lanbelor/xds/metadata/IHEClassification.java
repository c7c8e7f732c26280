/* Stand-in for the maker's framework class: a coded XDS metadata value (code, display, coding
 * schemes). */
package com.lanbelor.xds.metadata;

import java.util.ArrayList;
import java.util.List;

public class IHEClassification {
	private final String nodeRepresentation;
	private final String value;
	private final List<String> schema;

	public IHEClassification(String nodeRepresentation, String value, String schema) {
		this(nodeRepresentation, value, schema == null ? new ArrayList<String>() : new ArrayList<>(List.of(schema)));
	}

	public IHEClassification(String nodeRepresentation, String value, List<String> schema) {
		this.nodeRepresentation = nodeRepresentation;
		this.value = value;
		this.schema = schema;
	}

	public String getNodeRepresentation() {
		return nodeRepresentation;
	}

	public String getValue() {
		return value;
	}

	public List<String> getSchema() {
		return schema;
	}

	@Override
	public String toString() {
		return nodeRepresentation + "^" + value + "^" + schema;
	}
}
