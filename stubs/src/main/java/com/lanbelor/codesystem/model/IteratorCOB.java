/* Stand-in for the maker's framework class: an iterator over configuration nodes that can start
 * again with reset(). */
package com.lanbelor.codesystem.model;

import java.util.Iterator;
import java.util.List;

public class IteratorCOB<T> implements Iterator<T> {
	private final List<T> items;
	private int pos = 0;

	public IteratorCOB(List<T> items) {
		this.items = items;
	}

	@Override
	public boolean hasNext() {
		return pos < items.size();
	}

	@Override
	public T next() {
		return items.get(pos++);
	}

	public void reset() {
		pos = 0;
	}
}
