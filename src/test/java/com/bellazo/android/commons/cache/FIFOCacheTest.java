package com.bellazo.android.commons.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class FIFOCacheTest {

	@Test
	public void evictsTheOldestPutEvenWhenItWasReadLast() {
		FIFOCache<String, Integer> cache = new FIFOCache<String, Integer>(2);
		cache.put("a", 1);
		cache.put("b", 2);
		cache.get("a");
		cache.put("c", 3);

		assertFalse(cache.containsKey("a"));
		assertEquals(2, cache.size());
	}
}
