/* Stand-in for the maker's framework class: a MIME type (its display text is not kept). */
package com.lanbelor.xds.metadata;

public class MimeType {
	private final String mimeType;

	public MimeType(String mimeType, String display) {
		this.mimeType = mimeType;
	}

	public String getMimeType() {
		return mimeType;
	}

	@Override
	public String toString() {
		return mimeType;
	}
}
