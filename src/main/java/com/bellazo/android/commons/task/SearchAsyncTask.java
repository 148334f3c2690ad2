/*
 * Runs a media search on an Android AsyncTask and reports the outcome to optional listeners.
 * doInBackground takes a term and a search type name, picks a strategy for that type, sets up
 * paging and runs it through the public cached API service. onPostExecute calls the success
 * listener only for a non-empty primary media list, and the failure listener otherwise.
 */
package com.bellazo.android.commons.task;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Locale;

import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.cache.CacheManager;
import com.bellazo.android.commons.model.SearchResults;
import com.bellazo.android.commons.model.SearchType;
import com.bellazo.api.service.SearchStrategy;
import com.bellazo.api.service.UserRecentMediaStrategy;
import com.bellazo.api.service.exception.APIException;

public class SearchAsyncTask extends AsyncTask<String, Void, SearchResults> {

    private static final String TAG = "SearchAsyncTask";
    
    private OnSuccessListener mOnSuccessListener;
    private OnFailureListener mOnFailureListener;
    
    private int mCountPerPage;
    /**
     * Pages start at 1 unless setPage is called before execution; setPage returns this so calls
     * can be chained.
     */
    private int mPage = 1;

    public SearchAsyncTask(int countPerPage) {
        mCountPerPage = countPerPage;
    }
    
    protected int getPage() {
        return mPage;
    }
    
    public SearchAsyncTask setPage(int page) {
        mPage = page;
        
        return this;
    }
    
    @Override
    protected void onPostExecute(SearchResults results) {
        // A null result, which comes from a wrong parameter count, and an empty primary media list
        // both go to the failure listener; if that listener is unset, nothing is called.
        if (mOnSuccessListener != null && results != null && results.getPrimaryMedia().size() > 0) {
            mOnSuccessListener.onSuccess(results);
        } else if (mOnFailureListener != null){
            mOnFailureListener.onFailure();
        }
    }

    @Override
    protected SearchResults doInBackground(String... params) {        
        SearchResults results = null;
        
        // Expects the search term and the search type name
        if (params != null && params.length == 2) {
            ApiService service = CacheManager.getUserRecentApiService(CacheManager.CacheContext.PUBLIC);

            String term = params[0];
            // The name is upper-cased with the root locale, so videos matches VIDEOS whatever the
            // device language; an unknown name makes valueOf throw IllegalArgumentException, which
            // is not caught here.
            SearchType searchType = SearchType.valueOf(params[1].toUpperCase(Locale.ROOT));

            SearchStrategy strategy;
            // People searches use UserRecentMediaStrategy, which is assignable to SearchStrategy
            // and so shares the setup below. Video searches set the media type, and every other
            // type uses a plain SearchStrategy.
            if (SearchType.PEOPLE.equals(searchType)) {
                strategy = new UserRecentMediaStrategy();
            } else if (searchType.equals(SearchType.VIDEOS)) {
                strategy = new SearchStrategy();
                strategy.setMediaType(SearchStrategy.MediaType.VIDEOS);
            } else {
                strategy = new SearchStrategy();
            }
            strategy.setTerm(term);
            strategy.setPage(mPage);
            strategy.setPerPage(mCountPerPage);
            try {
                strategy = (SearchStrategy) service.execute(strategy);
            } catch (APIException e) {
                Log.e(TAG, "APIException", e);
            }
            
            results = new SearchResults(strategy, searchType);
        }
        
        return results;
    }
    
    public void setOnSuccessListener(OnSuccessListener onSuccessListener) {
        mOnSuccessListener = onSuccessListener;
    }
    
    public void setOnFailureListener(OnFailureListener onFailureListener) {
        mOnFailureListener = onFailureListener;
    }
    
    public interface OnSuccessListener {
        public void onSuccess(SearchResults results);
    }
    
    public interface OnFailureListener {
        public void onFailure();
    }
}
