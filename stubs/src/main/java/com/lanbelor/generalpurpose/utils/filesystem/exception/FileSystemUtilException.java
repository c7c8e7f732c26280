/* Stand-in for the maker's framework class: a file handling error. */
package com.lanbelor.generalpurpose.utils.filesystem.exception;

public class FileSystemUtilException extends Exception {
	private static final long serialVersionUID = 1L;

	public FileSystemUtilException(String message) {
		super(message);
	}
}
