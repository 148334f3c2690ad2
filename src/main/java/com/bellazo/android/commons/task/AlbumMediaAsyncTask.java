/*
 * Loads one page of an album's contents on a background thread and reports the result to optional
 * listeners on the UI thread. doInBackground builds an AlbumStrategy from the path in args[0] and
 * an optional username in args[1]. It can clear that album's caches first, then runs the strategy
 * through a cached API service chosen by getService. Page and listeners must be set before
 * execute, since paging is read when the background work starts.
 */
package com.bellazo.android.commons.task;

import android.os.AsyncTask;
import android.util.Log;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.cache.CacheManager;
import com.bellazo.api.service.AlbumStrategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.User;

/**
 * Loads one page of an album using the nested view type of the AlbumStrategy.
 */
public class AlbumMediaAsyncTask extends AsyncTask<String, Void, Album> {

    /**
     * Pages start at 1 unless setPage changes it.
     */
    private int mPage = 1;
    private int mPageSize;
    private boolean mForceRefresh;
    /**
     * doInBackground assigns this before it calls getService, which reads it to choose the cache.
     */
    private String mTargetUsername;

    private OnSuccessListener mOnSuccessListener;
    private OnFailureListener mOnFailureListener;

    private static final String TAG = "AlbumMediaAsyncTask";

    public interface OnSuccessListener {
        public void onSuccess(Album result);
    }

    public interface OnFailureListener {
        public void onFailure();
    }

    public AlbumMediaAsyncTask(int pageSize) {
        mPageSize = pageSize;
    }

    public AlbumMediaAsyncTask(int pageSize, boolean forceRefresh) {
        mPageSize = pageSize;
        mForceRefresh = forceRefresh;
    }

    /*
     * Get the cached api to do the work
     */
    protected ApiService getService(AlbumStrategy strategy) {
        String username = (mTargetUsername != null) ? mTargetUsername : getUsername();
        // The cache is keyed by the username of args[1] when given, else the logged-in username,
        // or "" if there is none, plus the album path.
        ApiService apiService = CacheManager.getAlbumApiService(CacheManager.CacheContext.PRIVATE,
                username, strategy.getAlbum().getPath());

        return apiService;
    }

    @Override
    protected void onPostExecute(Album album) {
        // A null album means the API call failed. If the matching listener is unset, the result is
        // dropped without notice.
        if ((album != null) && (mOnSuccessListener != null)) {
            mOnSuccessListener.onSuccess(album);
        } else if ((album == null) && (mOnFailureListener != null)) {
            mOnFailureListener.onFailure();
        }

    }

    @Override
    protected Album doInBackground(String... args) {
        String albumPath = args[0];
        String username = null;

        if (args.length >= 2) {
            username = args[1];
        }
        mTargetUsername = username;

        Album album = new Album();
        album.setPath(albumPath);

        User user;
        // Without a username the logged-in user is used. Otherwise a bare User is built holding
        // only the API host as subdomain and the given username.
        if (username == null) {
            user = Host.getInstance().getLoginManager().getUser();
        } else {
            user = new User();
            user.setSubdomain(Host.getInstance().getApiHost());
            user.setUsername(username);
        }

        AlbumStrategy albumStrategy = new AlbumStrategy(user, album);
        albumStrategy.setViewType(AlbumStrategy.ViewType.NESTED);
        albumStrategy.setRecursive(false); // don't want the sub media
        albumStrategy.setMediaType(AlbumStrategy.MediaType.ALL);
        albumStrategy.setPaging(mPage, mPageSize);
        albumStrategy.setSortOrder(AlbumStrategy.SortOrder.USER);

        // The caches for this path are cleared before the fetch, then the background thread waits
        // one second. An interrupt is only printed and loading continues.
        if (mForceRefresh) {
            CacheManager.clearAlbumCaches(albumStrategy.getAlbum().getPath());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        ApiService apiService = getService(albumStrategy);

        try {
            albumStrategy = (AlbumStrategy)apiService.execute(albumStrategy);
            album = albumStrategy.getAlbum();
        } catch (APIException e) {
            album = null;
            Log.e(TAG, "APIException", e);
        } 

        return album;
    }

    private String getUsername() {
        String username = null;
        if (Host.getInstance().getLoginManager() != null) {
            username = Host.getInstance().getLoginManager().getUsername();
        }
        // A missing login manager and a logged-out user both give the empty string, which then
        // becomes part of the cache key.
        if (username == null) {
            username = "";
        }
        return username;
    }

    public void setOnSuccessListener(OnSuccessListener onSuccessListener) {
        this.mOnSuccessListener = onSuccessListener;
    }

    public void setOnFailureListener(OnFailureListener onFailureListener) {
        this.mOnFailureListener = onFailureListener;
    }

    public int getPage() {
        return mPage;
    }

    /**
     * Returns this so calls can chain. For example, new
     * AlbumMediaAsyncTask(20).setPage(3).execute(path) requests page 3 at 20 items per page.
     */
    public AlbumMediaAsyncTask setPage(int page) {
        mPage = page;
        return this;
    }
}
