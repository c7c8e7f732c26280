/* Stand-in base of the maker's framework values: a metadata value read from an XDS object. */
package com.lanbelor.xds.parser.obj.values;

import java.util.Collection;

public abstract class XdsValueBase {
	protected abstract Object raw();

	/** The value in the type the caller expects. */
	@SuppressWarnings("unchecked")
	public <T> T value() {
		return (T) raw();
	}

	public boolean isEmpty() {
		Object raw = raw();
		return raw == null || (raw instanceof Collection && ((Collection<?>) raw).isEmpty()) || "".equals(raw);
	}

	@Override
	public String toString() {
		return String.valueOf(raw());
	}
}
