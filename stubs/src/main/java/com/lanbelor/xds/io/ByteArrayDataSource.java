/* Stand-in for the maker's framework class: bytes with a content type, for a DataHandler. */
package com.lanbelor.xds.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class ByteArrayDataSource implements DataSource {
	private final byte[] bytes;
	private final String contentType;

	public ByteArrayDataSource(byte[] bytes, String contentType) {
		this.bytes = bytes != null ? bytes : new byte[0];
		this.contentType = contentType != null ? contentType : "application/octet-stream";
	}

	@Override
	public InputStream getInputStream() {
		return new ByteArrayInputStream(bytes);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new IOException("read only");
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public String getName() {
		return "ByteArrayDataSource";
	}
}
