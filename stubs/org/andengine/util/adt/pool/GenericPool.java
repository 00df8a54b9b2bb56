package org.andengine.util.adt.pool;

import java.util.ArrayList;

/**
 * Stand-in for the AndEngine 2D engine's GenericPool (no drawing): recycled items are handed out
 * again before new ones are allocated.
 */
public abstract class GenericPool<T> {
	private final ArrayList<T> mAvailableItems = new ArrayList<T>();

	protected abstract T onAllocatePoolItem();

	protected void onHandleObtainItem(final T pItem) {
	}

	protected void onHandleRecycleItem(final T pItem) {
	}

	public synchronized T obtainPoolItem() {
		final int count = this.mAvailableItems.size();
		final T item = (count > 0) ? this.mAvailableItems.remove(count - 1) : this.onAllocatePoolItem();
		this.onHandleObtainItem(item);
		return item;
	}

	public synchronized void recyclePoolItem(final T pItem) {
		if(pItem == null) {
			throw new IllegalArgumentException("Cannot recycle null item!");
		}
		this.onHandleRecycleItem(pItem);
		this.mAvailableItems.add(pItem);
	}
}
