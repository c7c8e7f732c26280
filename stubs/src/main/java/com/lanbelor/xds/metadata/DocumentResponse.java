/* Stand-in for the maker's framework class: one document of a retrieve response. */
package com.lanbelor.xds.metadata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DocumentResponse {
	private final byte[] document;

	public DocumentResponse(byte[] document) {
		this.document = document;
	}

	public InputStream getDocumentStream() {
		return new ByteArrayInputStream(document);
	}
}
