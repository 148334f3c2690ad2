/*
 * Generic ApiTask that runs a strategy passed to its constructor, or one made lazily by an
 * overridable newStrategy. It has empty hooks that run before and after execution.
 */
package com.bellazo.android.commons.task;

import com.bellazo.api.service.Strategy;

public class StrategyAsyncTask<S extends Strategy> extends ApiTask<S> {
	protected S strategy;
	
	public StrategyAsyncTask() {
		this(null);
	}
	
	public StrategyAsyncTask(S strategy) {
		this.strategy = strategy;
	}
	
	@Override
	protected void doInBackground() {	    
		preStrategyExecute(strategy);
		super.doInBackground();
	}
	
	protected S newStrategy() {
		return strategy;
	}
	
	@Override
	protected S createStrategy() {
		// The result is cached in the field. The default newStrategy returns that same field, so
		// with no strategy and no override the result is null.
		if (strategy == null) {
			strategy = newStrategy();
		}
		
		return strategy;
	}
	
	protected void preStrategyExecute(S strategy) {    
	    
	}

	@Override
	protected void postStrategyExecute(S strategy) {
	}
}
