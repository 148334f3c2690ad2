/*
 * Holds one search's outcome: the primary and secondary media lists, the search term, the total
 * result count and the kind of search. The two-argument constructor fills all of these from a
 * SearchStrategy. The protected setters return this so they can be chained.
 */
package com.bellazo.android.commons.model;

import com.bellazo.api.service.SearchStrategy;

import java.util.List;

public class SearchResults {
	private List<com.bellazo.api.service.model.Media> mPrimaryMedia;
	private List<com.bellazo.api.service.model.Media> mSecondaryMedia;
	private String mTerm;
	private int mTotalResults;
	/**
	 * Stays IMAGES for instances built with the no-argument constructor until setSearchType is
	 * called.
	 */
	private SearchType mSearchType = SearchType.IMAGES;

	public SearchResults() {
		// nothing
	}

	/**
	 * Keeps the strategy's lists as returned and does not copy them.
	 */
	public SearchResults(SearchStrategy searchResults, SearchType type) {
		mPrimaryMedia = searchResults.getPrimaryMedia();
		mSecondaryMedia = searchResults.getSecondaryMedia();
		mTerm = searchResults.getTerm();
		mSearchType = type;
		// Taken from the strategy rather than counted from the lists, so it can differ from their
		// sizes.
		mTotalResults = searchResults.getTotalResults();

	}

	public List<com.bellazo.api.service.model.Media> getPrimaryMedia() {
		return mPrimaryMedia;
	}

	protected SearchResults setPrimaryMedia(List<com.bellazo.api.service.model.Media> primaryMedia) {
		mPrimaryMedia = primaryMedia;
		return this;
	}

	protected List<com.bellazo.api.service.model.Media> getSecondaryMedia() {
		return mSecondaryMedia;
	}

	protected SearchResults setSecondaryMedia(List<com.bellazo.api.service.model.Media> secondaryMedia) {
		mSecondaryMedia = secondaryMedia;
		return this;
	}

	public String getTerm() {
		return mTerm;
	}

	protected SearchResults setTerm(String term) {
		mTerm = term;
		return this;
	}

	public int getTotalResults() {
		return mTotalResults;
	}

	protected SearchResults setTotalResults(int totalResults) {
		mTotalResults = totalResults;
		return this;
	}

	public SearchType getSearchType() {
		return mSearchType;
	}

	public void setSearchType(SearchType searchType) {
		mSearchType = searchType;
	}

}
