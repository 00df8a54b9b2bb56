/*
 * A list of at most size items that drops the oldest on insert; save and load move its contents to
 * and from a plain List.
 */
package com.mobile.bizo.fiszki.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

public class LRU<T> {
    private List<T> lru;
    private int size;

    public LRU(int size) {
        super();

        this.size = size;

        lru = Collections.synchronizedList(new LinkedList<T>());
    }

    /**
     * When full, the head (the oldest insert) is removed before appending. Equal items are kept as
     * separate entries.
     */
    public synchronized void insert(T id) {
        if (lru.size() >= size) {
            lru.remove(0);
        }

        lru.add(id);
    }

    public synchronized void clear() {
        lru.clear();
    }

    /**
     * Copies the list into insertion order with duplicates collapsed; each value keeps its first
     * position.
     */
    public LinkedHashSet<T> getView() {
        return new LinkedHashSet<T>(lru);
    }

    public List<T> save() {
        return new ArrayList<T>(lru);
    }

    /**
     * Replaces the contents with a synchronized wrapper around the given list rather than a copy;
     * size is not checked.
     */
    public void load(List<T> in) {
        lru = Collections.synchronizedList(in);
    }
}
