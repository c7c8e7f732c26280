/* Stand-in for the maker's framework class: ids made of a prefix and a random UUID. */
package com.lanbelor.generalpurpose.utils.id;

import java.util.UUID;

public class IDGeneratorRandomUUID {
	private final String prefix;

	public IDGeneratorRandomUUID(String prefix) {
		this.prefix = prefix;
	}

	public String generate() {
		return (prefix != null ? prefix : "") + UUID.randomUUID();
	}
}
