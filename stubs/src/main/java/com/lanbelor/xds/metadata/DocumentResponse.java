/* Stand-in for the maker's framework class: one document of a retrieve response. */
package com.lanbelor.xds.metadata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DocumentResponse {
	private final String documentUniqueId;
	private final String mimeType;
	private final byte[] document;

	public DocumentResponse(String documentUniqueId, String mimeType, byte[] document) {
		this.documentUniqueId = documentUniqueId;
		this.mimeType = mimeType;
		this.document = document;
	}

	public String getDocumentUniqueId() {
		return documentUniqueId;
	}

	public String getMimeType() {
		return mimeType;
	}

	public InputStream getDocumentStream() {
		return new ByteArrayInputStream(document);
	}
}
