package org.andengine.util.adt.list;

import java.util.ArrayList;

/**
 * Stand-in for the AndEngine 2D engine's SmartList (no drawing): an ArrayList with first/last access.
 */
public class SmartList<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;

	public T getFirst() {
		return this.get(0);
	}

	public T getLast() {
		return this.get(this.size() - 1);
	}
}
