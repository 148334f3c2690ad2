/*
 * Runs a MemEater in the given mode as a background task, saves the total it reports, then
 * releases it; getTotalAllocated returns 0 until doInBackground has finished.
 */
package com.bellazo.android.snapbucket.service;

import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.snapbucket.util.MemEater;

public class TestMallocTask extends SimpleAsyncTask {

	private long totalAllocated;

	private String name;
	private MemEater.Mode mode;

	public TestMallocTask(String name, MemEater.Mode mode) {
		this.name = name;
		this.mode = mode;
	}

	public long getTotalAllocated() {
		return totalAllocated;
	}

	@Override
	protected void doInBackground() {
		MemEater memEater = new MemEater(name);
		memEater.eat(mode);
		// The total is read before release so the figure reflects what was allocated, not what
		// remains afterwards.
		this.totalAllocated = memEater.getTotalAllocated();
		memEater.release();
	}

}
