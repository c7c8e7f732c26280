/* Stand-in for the maker's framework class: a MIME type with its display text. */
package com.lanbelor.xds.metadata;

public class MimeType {
	private final String mimeType;
	private final String display;

	public MimeType(String mimeType, String display) {
		this.mimeType = mimeType;
		this.display = display;
	}

	public String getMimeType() {
		return mimeType;
	}

	@Override
	public String toString() {
		return mimeType;
	}
}
