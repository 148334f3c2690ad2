package com.bellazo.android.commons.task;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.api.service.Strategy;
import com.bellazo.api.service.exception.APIException;

/**
 * Base for tasks that run one strategy. After completion isSuccess and getException report the
 * outcome.
 */
public abstract class ApiTask<T extends Strategy> extends SimpleAsyncTask {

	protected boolean success;
	protected Exception exception;

	/**
	 * Create the typed request strategy for the specific task implementation.
	 */
	protected abstract T createStrategy();

	public Exception getException() {
		return exception;
	}

	public boolean isSuccess() {
		return success;
	}

	/**
	 * Execute the strategy using the service provided by getApiService, call
	 * postStrategyExecute in case anything else needs to be done and then set
	 * success on completion.
	 */
	@Override
	protected void doInBackground() {
		try {
			T strategy = createStrategy();
			// The service may return a different instance. The returned one is what
			// postStrategyExecute receives.
			strategy = (T) getApiService().execute(strategy);
			postStrategyExecute(strategy);
			// success is set only after postStrategyExecute returns.
			success = true;
		} catch (APIException e) {
			success = false;
			handleException(e);
		}
	}

	/**
	 * Get the API service that will run the strategy, default to the one from
	 * the Host instance, but it could be any service.
	 */
	protected ApiService getApiService() {
		return Host.getInstance().getApiService();
	}

	/** Called after the strategy has been executed without an exception. */
	protected abstract void postStrategyExecute(T strategy);

	protected void handleException(Exception exception) {
		// Overrides that skip this call leave getException returning null.
		this.exception = exception;
	}
}
