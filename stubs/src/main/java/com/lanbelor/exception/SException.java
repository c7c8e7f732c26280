/* Stand-in for the maker's framework class: an error carrying its kind, message, configuration text
 * and cause. */
package com.lanbelor.exception;

import com.lanbelor.exception.info.ISExceptionInfo;

public class SException extends Exception {
	private static final long serialVersionUID = 1L;
	private final ISExceptionInfo info;
	private final String cfgInfo;

	public SException(ISExceptionInfo info, String cfgInfo) {
		this(info, null, cfgInfo, null);
	}

	public SException(ISExceptionInfo info, String cfgInfo, Throwable cause) {
		this(info, null, cfgInfo, cause);
	}

	public SException(ISExceptionInfo info, String message, String cfgInfo) {
		this(info, message, cfgInfo, null);
	}

	public SException(ISExceptionInfo info, String message, String cfgInfo, Throwable cause) {
		super(info.name() + (message != null ? ": " + message : ""), cause);
		this.info = info;
		this.cfgInfo = cfgInfo;
	}

	public ISExceptionInfo getInfo() {
		return info;
	}

	public String getCfgInfo() {
		return cfgInfo;
	}
}
