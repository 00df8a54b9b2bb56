/*
 * Pool that records each item it hands out, so all of them can be returned together by
 * recycleAllItems. recyclePoolItem accepts only items currently out, each once.
 */
package com.mobile.bizo.fiszki;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class AllRecyclableGenericPool<T> extends CyclicGenericPool<T> {
	
	/**
	 * The set is synchronized, but iterating it still needs a lock; recycleAllItems holds the pool
	 * lock for that.
	 */
	protected Set<T> usedItems;
	
	public AllRecyclableGenericPool() {
		super();
		usedItems = Collections.synchronizedSet(new HashSet<T>());
	}
	
	public AllRecyclableGenericPool(final int pInitialSize) {
		super(pInitialSize);
		usedItems = Collections.synchronizedSet(new HashSet<T>());
	}

	@Override
	protected void onHandleObtainItem(T reusableSprite) {
	  synchronized(this) {
	    usedItems.add(reusableSprite);
	  }
		super.onHandleObtainItem(reusableSprite);
	}
	
	@Override
	public synchronized void recyclePoolItem(final T pItem) {
	  // Items not currently out, including ones already recycled, are ignored, so a double recycle
	  // cannot put an item into the pool twice.
	  if(usedItems.contains(pItem)) {
		  usedItems.remove(pItem);
		  super.recyclePoolItem(pItem);
	  }
	}
	
	public synchronized void recycleAllItems() {
		Iterator<T> iterator = usedItems.iterator();
		while(iterator.hasNext()) {
			T pItem = iterator.next();
			// Removing through the iterator before returning the item avoids a
			// ConcurrentModificationException.
			iterator.remove();
			super.recyclePoolItem(pItem);
		}
	}
	
	public synchronized Set<T> getUsedItems() {
	  // Read-only view of the live set; it reflects later obtains and recycles.
	  return Collections.unmodifiableSet(usedItems);
	}
}
