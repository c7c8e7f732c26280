/* Stand-in for the maker's framework class: bytes as log content, shown as UTF-8 text. */
package com.lanbelor.translog.log.obj;

import java.nio.charset.StandardCharsets;

public class STLContentByteArray extends STLContent {
	private final byte[] bytes;

	public STLContentByteArray(byte[] bytes, String description) {
		super(description);
		this.bytes = bytes;
	}

	@Override
	public String text() {
		return bytes == null ? "null" : new String(bytes, StandardCharsets.UTF_8);
	}
}
