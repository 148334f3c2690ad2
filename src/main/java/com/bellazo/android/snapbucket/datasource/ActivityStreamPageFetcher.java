/*
 * Fetches pages of the signed-in user's activity stream. For each page it builds an
 * ActivityStreamGetStrategy, then reads the results and paging cursors back from that strategy.
 * The base class calls createStrategy with the page's start id, and getPageStartId and
 * getNextPageStartId return the cursors the strategy reports. The verb and type filters are
 * mutable state, read each time a strategy or API service is built, so a change applies to later
 * fetches.
 */
package com.bellazo.android.snapbucket.datasource;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.cache.CacheManager;
import com.bellazo.api.service.ActivityStreamGetStrategy;
import com.bellazo.api.service.model.Activity;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This fetcher provides the user activity stream with optional filters based on activity verb
 * and type.
 */
public class ActivityStreamPageFetcher extends
		DynamicStrategyPageFetcher<Activity, ActivityStreamGetStrategy> {

	private static final Logger logger = LoggerFactory
			.getLogger(ActivityStreamPageFetcher.class);

	/**
	 * Used in place of a null type filter when building the cache key array.
	 */
	public static final String NO_TYPE_FILTER = "Default";

	private static final String EXCLUDE_FILE = "-orig";
	
	/**
	 * Verb defaults to ADD. typeFilter starts as null, which the cache key records as
	 * NO_TYPE_FILTER.
	 */
	private Activity.Verb verbFilter = Activity.Verb.ADD;
	private Activity.Type typeFilter;

	public ActivityStreamPageFetcher() {
		super();
	}

	public Activity.Type getTypeFilter() {
		return typeFilter;
	}

	public void setTypeFilter(Activity.Type typeFilter) {
		this.typeFilter = typeFilter;
	}

	public Activity.Verb getVerbFilter() {
		return verbFilter;
	}

	public void setVerbFilter(Activity.Verb verbFilter) {
		this.verbFilter = verbFilter;
	}

	@Override
	protected ActivityStreamGetStrategy createStrategy(int pageGroupId,
			Object start, int pageSize) {

		// start is cast to String, so page start ids must be strings or null.
		ActivityStreamGetStrategy activityStreamGetStrategy = new ActivityStreamGetStrategy(
				Host.getInstance().getUser(), ActivityStreamGetStrategy.ProductFilter.app,
				ActivityStreamGetStrategy.View.not_applicable,
				EXCLUDE_FILE, (String) start, pageSize,
				typeFilter, verbFilter);

		return activityStreamGetStrategy;
	}

	@Override
	protected ApiService getApiService() {
		// The type filter is part of the cache key, so each filter value is cached separately in
		// the PRIVATE cache context.
		return Host
				.getInstance()
				.getApiServiceFactory()
				.createCachedApiService(CacheManager.CacheContext.PRIVATE,
						CacheManager.CACHE_API_ACTIVITY_STREAM,
						new String[] { typeFilter == null ? NO_TYPE_FILTER : typeFilter.toString() });
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected Object getPageStartId(
			ActivityStreamGetStrategy activityStreamGetStrategy) {
		return activityStreamGetStrategy.getStart();
	}

	@Override
	protected Object getNextPageStartId(
			ActivityStreamGetStrategy activityStreamGetStrategy) {
		return activityStreamGetStrategy.getNext();
	}

	@Override
	protected List<Activity> getResults(
			final ActivityStreamGetStrategy activityStreamGetStrategy) {
		return activityStreamGetStrategy.getActivities();
	}

	@Override
	protected int getTotalCount(
			ActivityStreamGetStrategy activityStreamGetStrategy) {
		// The activity stream always has a variable count.
		return -1;
	}

}
