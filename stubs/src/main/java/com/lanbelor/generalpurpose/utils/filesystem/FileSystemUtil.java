/* Stand-in for the maker's framework class: stream helpers. */
package com.lanbelor.generalpurpose.utils.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileSystemUtil {
	private FileSystemUtil() {
	}

	/** Copies the whole input to the output; neither is closed. */
	public static void copyInOut(InputStream in, OutputStream out) throws IOException {
		if (in == null)
			throw new IOException("No input stream");
		in.transferTo(out);
	}
}
