package com.mobile.bizo.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class is almost the same as {@link CyclicGenericPool} class but added is mechanism to keep track of all used items.
 * This new mechanism enables user to "recycle" all used items.
 *
 * @param <T>
 */
public abstract class AllRecyclableGenericPool<T> extends CyclicGenericPool<T> {

	/**
	 * Set of all used items, items from this list disappears from this list during recycling process
	 */
	protected Set<T> usedItems = Collections.synchronizedSet(new HashSet<T>());
	
	public AllRecyclableGenericPool() {
		super();
	}
	
	public AllRecyclableGenericPool(int capacity) {
		super(capacity);
	}
	
	@Override
	protected void onHandleObtainItem(T poolItem) {
		// Locks on the pool so this add cannot interleave with the recycle methods, which are
		// synchronized on the same object.
		synchronized(this) {
			usedItems.add(poolItem);
		}
		super.onHandleObtainItem(poolItem);
	}
	
	@Override
	public synchronized void recyclePoolItem(T poolItem) {
		// Items that are not tracked are ignored, so recycling an item twice does nothing.
		if(usedItems.contains(poolItem)) {
			usedItems.remove(poolItem);
			super.recyclePoolItem(poolItem);
		}
	}
	
	@Override
	public synchronized void recyclePoolItem(T poolItem, String reportInfo) {
		if(usedItems.contains(poolItem)) {
			usedItems.remove(poolItem);
			super.recyclePoolItem(poolItem, reportInfo);
		}
	}
	
	public synchronized void recycleAllItems() {		
		Iterator<T> usedItemsIterator = usedItems.iterator();
		while(usedItemsIterator.hasNext()) {
			T poolItem = usedItemsIterator.next();
			// Removing through the iterator avoids ConcurrentModificationException. The base
			// recycle is called so the used set is not touched again.
			usedItemsIterator.remove();
			super.recyclePoolItem(poolItem);
		}
	}
	
	/**
	 * Return an unmodifiable view of set of all used items.
	 * 
	 * @return set of used items.
	 */
	public synchronized Set<T> getUsedItems() {
		// This is a live view; the caller must lock it while iterating, since other threads can
		// change it.
		return Collections.unmodifiableSet(usedItems);
	}
	
	/**
	 * Return number of all currently used items
	 * 
	 * @return number of all used items
	 */
	public synchronized int getUsedItemsCount() {
		return usedItems.size();
	}
}
