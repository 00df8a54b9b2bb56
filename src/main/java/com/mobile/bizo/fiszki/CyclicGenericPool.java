package com.mobile.bizo.fiszki;

import java.util.ArrayDeque;

/**
 * A pool that hands its free items out in turn: a recycled item goes to the back of the queue, so
 * the item reused next is the one that has been free the longest. New items are allocated only
 * when no free item is left.
 */
public abstract class CyclicGenericPool<T> {

	/**
	 * Free items only, in the order they were freed. Items in use are not tracked.
	 */
	private final ArrayDeque<T> availableItems;

	public CyclicGenericPool() {
		availableItems = new ArrayDeque<T>();
	}

	public CyclicGenericPool(final int pInitialSize) {
		availableItems = new ArrayDeque<T>(pInitialSize);
	}

	protected abstract T onAllocatePoolItem();

	protected void onHandleObtainItem(T pItem) {
	}

	protected void onHandleRecycleItem(T pItem) {
	}

	/**
	 * Pre-fills the queue; a count of zero or less allocates nothing.
	 */
	public synchronized void batchAllocatePoolItems(final int pCount) {
		for(int i = 0; i < pCount; i++) {
			availableItems.addLast(onAllocatePoolItem());
		}
	}

	public synchronized T obtainPoolItem() {
		T item = availableItems.pollFirst();
		if(item == null) {
			item = onAllocatePoolItem();
		}
		onHandleObtainItem(item);
		return item;
	}

	public synchronized void recyclePoolItem(final T pItem) {
		// A null item is refused. A duplicate is logged and dropped, and onHandleRecycleItem does
		// not run for it.
		if(pItem == null) {
			throw new IllegalArgumentException("Cannot recycle null item");
		}
		// An item that is already free is not queued twice, or it would be handed out twice.
		if(availableItems.contains(pItem)) {
			Logger.e("CyclicGenericPool", "item recycled twice: " + pItem);
			return;
		}
		onHandleRecycleItem(pItem);
		availableItems.addLast(pItem);
	}
}
