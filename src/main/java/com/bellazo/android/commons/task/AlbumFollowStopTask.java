/*
 * Stops following an album with two API calls on the background thread. It fetches the user's
 * following list, picks the subscription whose name equals albumName and deletes it by
 * subscription id. Callers read the outcome afterwards through isSuccess and getException.
 */
package com.bellazo.android.commons.task;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.cache.CacheManager;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.api.service.AlbumFollowStopStrategy;
import com.bellazo.api.service.UserFollowingStrategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.Subscription;
import com.bellazo.api.service.model.User;

/**
 * Delete following for the given album.
 */
public class AlbumFollowStopTask extends SimpleAsyncTask {
    private boolean success;
    private Exception exception;

    private User user;
    private User albumOwner;
    private String albumName;

    public Exception getException() {
        return exception;
    }

    public boolean isSuccess() {
        return success;
    }

    public AlbumFollowStopTask(User user, User albumOwner, String albumName) {
        this.user = user;
        this.albumOwner = albumOwner;
        this.albumName = albumName;
    }

    @Override
    protected void doInBackground() {
        try {
            Subscription subscription = findSubscription(albumName);
            if (subscription != null) {
                deleteSubscription(subscription);
            }

            // Success is set even when no matching subscription was found and nothing was deleted.
            // Only an APIException from either call leaves it false.
            success = true;
        } catch (APIException e) {
            success = false;
            exception = e;
        }

        // The private user-info cache is freed only after a successful run, so a failed stop
        // leaves it untouched.
        if (success) {
            CacheManager.getUserInfoApiService(CacheManager.CacheContext.PRIVATE).freeDiskResources(
                    false);
        }
    }

    private void deleteSubscription(Subscription subscription) throws APIException {
        AlbumFollowStopStrategy strategy = new AlbumFollowStopStrategy(user, albumOwner, albumName,
                subscription.getSubscriptionId());

        // Runs on the shared Host API service, and an APIException from it propagates up to
        // doInBackground.
        Host.getInstance().getApiService().execute(strategy);
    }

    private Subscription findSubscription(String albumName) throws APIException {
        // get the current list of following
        UserFollowingStrategy strategy = new UserFollowingStrategy(user);

        Host.getInstance().getApiService().execute(strategy);

        // loop through and find the one we need
        Subscription result = null;
        // Matching uses the exact, case-sensitive name alone and the first hit wins. albumOwner
        // plays no part in the search.
        for (Subscription sub : strategy.people) {
            if (sub.getName().equals(albumName)) {
                result = sub;
                break;
            }
        }

        return result;
    }
}
