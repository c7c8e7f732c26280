/* Stand-in for the maker's framework class: a coded metadata value (classification); its value()
 * is the code. */
package com.lanbelor.xds.parser.obj.values;

import java.util.List;

public class XdsValueClassification extends XdsValueBase {
	private final String nodeRepresentation;
	private final String value;
	private final List<String> schemas;

	public XdsValueClassification(String nodeRepresentation, String value, List<String> schemas) {
		this.nodeRepresentation = nodeRepresentation;
		this.value = value;
		this.schemas = schemas;
	}

	public String getNodeRepresentation() {
		return nodeRepresentation;
	}

	/** The display name. */
	public String getValue() {
		return value;
	}

	/** The coding schemes. */
	public List<String> getSchemas() {
		return schemas;
	}

	@Override
	protected Object raw() {
		return nodeRepresentation;
	}

	@Override
	public String toString() {
		return nodeRepresentation + "^" + value + "^" + schemas;
	}
}
