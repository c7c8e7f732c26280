/* Stand-in for the maker's framework class: an internal error reported under an external kind. */
package com.lanbelor.exception;

import com.lanbelor.exception.info.ISExceptionInfo;

public class InternalExternalException extends SException {
	private static final long serialVersionUID = 1L;

	public InternalExternalException(SException internal, ISExceptionInfo external) {
		super(external, internal.getMessage(), internal.getCfgInfo(), internal);
	}
}
