package com.bellazo.android.commons.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most maxSize entries: putting one more evicts the entry that was put first.
 * Reads don't change the order. Not synchronized.
 */
public class FIFOCache<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int maxSize;

    public FIFOCache(int maxSize) {
        super(maxSize + 1, 1.0f, false);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
