package com.bellazo.android.commons.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CompoundCancellationTokenTest {

	@Test
	public void joinedFetchStaysWantedUntilEveryCallerCancels() {
		SimpleCancellationToken first = new SimpleCancellationToken();
		SimpleCancellationToken second = new SimpleCancellationToken();
		CompoundCancellationToken fetch = new CompoundCancellationToken(first);
		fetch.add(second);

		first.cancel();
		assertFalse(fetch.isCancelled());
		second.cancel();
		assertTrue(fetch.isCancelled());
	}

	@Test
	public void cancellingTheCompoundCancelsEveryCaller() {
		SimpleCancellationToken first = new SimpleCancellationToken();
		SimpleCancellationToken second = new SimpleCancellationToken();
		CompoundCancellationToken fetch = new CompoundCancellationToken(first);
		fetch.add(second);

		fetch.cancel();
		assertTrue(first.isCancelled() && second.isCancelled());
	}
}
