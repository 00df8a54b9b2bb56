package com.mobile.bizo.common;

import java.util.ArrayDeque;

/**
 * A pool that hands its free items out in turn: a recycled item goes to the back of the queue, so
 * the item reused next is the one that has been free the longest. New items are allocated only
 * when no free item is left.
 *
 * @param <T>
 */
public abstract class CyclicGenericPool<T> {

	/**
	 * Holds only free items, oldest-freed first. Items handed out are not tracked, so the pool
	 * does not know how many exist.
	 */
	private final ArrayDeque<T> availableItems;

	public CyclicGenericPool() {
		availableItems = new ArrayDeque<T>();
	}

	/**
	 * capacity only sizes the deque at the start. It is no limit, and the deque grows past it.
	 */
	public CyclicGenericPool(int capacity) {
		availableItems = new ArrayDeque<T>(capacity);
	}

	protected abstract T onAllocatePoolItem();

	protected void onHandleObtainItem(T poolItem) {
	}

	protected void onHandleRecycleItem(T poolItem) {
	}

	/**
	 * A count of zero or less allocates nothing.
	 */
	public synchronized void batchAllocatePoolItems(int count) {
		for(int i = 0; i < count; i++) {
			availableItems.addLast(onAllocatePoolItem());
		}
	}

	public synchronized T obtainPoolItem() {
		// pollFirst gives null on an empty queue, so a new item is made. onHandleObtainItem runs
		// for new and reused items alike.
		T poolItem = availableItems.pollFirst();
		if(poolItem == null) {
			poolItem = onAllocatePoolItem();
		}
		onHandleObtainItem(poolItem);
		return poolItem;
	}

	public synchronized void recyclePoolItem(T poolItem) {
		recycle(poolItem, null);
	}

	/**
	 * reportInfo tells the caller's context in the log when the item is already free.
	 */
	public synchronized void recyclePoolItem(T poolItem, String reportInfo) {
		recycle(poolItem, reportInfo);
	}

	// Not overridable, so each public form reaches it without going through the other one.
	private void recycle(T poolItem, String reportInfo) {
		if(poolItem == null) {
			throw new IllegalArgumentException("Cannot recycle null item");
		}
		// An item that is already free is not queued twice, or it would be handed out twice.
		if(availableItems.contains(poolItem)) {
			Log.e("CyclicGenericPool", "item recycled twice: " + poolItem + (reportInfo != null ? " (" + reportInfo + ")" : ""));
			return;
		}
		onHandleRecycleItem(poolItem);
		availableItems.addLast(poolItem);
	}
}
