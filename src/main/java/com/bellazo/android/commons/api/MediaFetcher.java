/*
 * Base for serializable media loaders that run one AsyncTask at a time and report results to
 * registered listeners. fetch, cancel and isFetching share a reentrant lock, and fetch cancels any
 * running task before storing the one returned by the subclass's doFetch. Subclasses pass their
 * task to fetchSuccess or fetchFail. These drop results from cancelled tasks, clear the current
 * task when it matches, and call each listener.
 */
package com.bellazo.android.commons.api;

import android.content.Context;
import android.os.AsyncTask;

import com.bellazo.api.service.model.Media;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public abstract class MediaFetcher implements Serializable {

	private static final long serialVersionUID = 8634406161015214846L;
	
	protected boolean mFetchingAllowed = true;
	private AsyncTask mAsyncTask;
	protected Context mContext;
	/**
	 * Synchronized HashSet, so a listener added twice is notified once and notification order is
	 * unspecified.
	 */
	private Collection<MediaFetchListener> mListenerList;
	protected String mTitle;

	protected MediaFetcher(Context context){
		mListenerList = Collections.synchronizedSet(new HashSet<MediaFetcher.MediaFetchListener>());
		setContext(context);
	}
	
	public MediaFetcher setContext(Context c){
		mContext = c;
		return this;
	}

	public void disable(){
		mFetchingAllowed = false;
	}
	
	public String getTitle(){
		return mTitle;
	}
	
	protected MediaFetcher setTitle(String title){
		mTitle = title;
		return this;
	}
	
	public void addMediaFetchListener(MediaFetchListener listener){
		mListenerList.add(listener);
	}
	
	protected Collection<MediaFetchListener> getListeners(){
		return mListenerList;
	}
	
	public boolean removeMediaListener(MediaFetchListener listener){
		return mListenerList.remove(listener);
	}
	
	private ReentrantLock lock = new ReentrantLock();

	/**
	 * Holding the lock across cancel and doFetch keeps a concurrent fetch from storing its task in
	 * between. The lock is reentrant, so the nested isFetching and cancel calls take it again.
	 */
	public void fetch(int pageNum){
		lock.lock();
		try {
			if (isFetching()){
				cancel();
			}
			mAsyncTask = doFetch(pageNum);
		} finally {
			lock.unlock();
		}
	}
	
	public void cancel(){
		lock.lock();
		try {
			if (mAsyncTask != null){
				mAsyncTask.cancel(true);
				mAsyncTask = null;
			}
		} finally {
			lock.unlock();
		}
	}
	
	public boolean isFetching(){
		lock.lock();
		try {
			// A task that was cancelled counts as not fetching.
			return mAsyncTask != null && !mAsyncTask.isCancelled();
		} finally {
			lock.unlock();
		}
	}
	
	protected void fetchSuccess(AsyncTask task, List<Media> newMedias, int pageNum, int totalAvailable){
		// A cancelled task, such as one replaced by a newer fetch, is ignored so its stale page
		// never reaches listeners.
		if (task != null && !task.isCancelled()){
			if (task == mAsyncTask){
				mAsyncTask = null;
			}
			// Iterating a Collections.synchronizedSet requires holding its monitor; adds and
			// removes from other threads wait until all listeners are called.
			synchronized(mListenerList){
				Iterator<MediaFetchListener> iter = mListenerList.iterator();
				while(iter.hasNext()){
					MediaFetchListener listener = iter.next();
					listener.onFetchComplete(newMedias, pageNum, totalAvailable);
				}
			}
		}
	}
	
	protected void fetchFail(AsyncTask task){
		if (task != null && !task.isCancelled()){
			if (task == mAsyncTask){
				mAsyncTask = null;
			}
			synchronized(mListenerList){
				Iterator<MediaFetchListener> iter = mListenerList.iterator();
				while(iter.hasNext()){
					MediaFetchListener listener = iter.next();
					listener.onFailure();
				}
			}
		}
	}
	
	/**
	 * Starts loading the given page and returns its task, which should later be passed to
	 * fetchSuccess or fetchFail; until then or a cancel, isFetching reports true.
	 */
	protected abstract AsyncTask doFetch(int pageNum);

    public static interface MediaFetchListener extends Serializable {
		
		public void onFetchComplete(List<Media> mediaList, int pageNum, int numMediaAvailable);
		
		public void onFailure();
		
	}
}
