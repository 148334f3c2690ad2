/*
 * Page fetcher whose strategies yield Media items; subclasses supply the strategy hooks.
 */
package com.bellazo.android.snapbucket.datasource;

import com.bellazo.api.service.Strategy;
import com.bellazo.api.service.model.Media;

public abstract class MediaPageFetcher<T extends Strategy> extends StrategyPageFetcher<Media, T> {

	
}
