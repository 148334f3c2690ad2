/*
 * Tracks which sharing services the logged-in user has connected, storing each account name in the
 * app's default SharedPreferences and copying it onto the shared SharingService objects.
 * getInstance hands out one provider per user, held weakly. getConfiguredServices reads those
 * preferences under a read lock. refresh runs at most one RefreshTask at a time; the task fetches
 * the user's connections from the API and reconciles the preferences under the write lock. delete
 * removes a connection on the server, while disconnect and discard only clear local keys; network
 * work is skipped whenever the provider's user is no longer the logged-in user.
 */
package com.bellazo.android.commons.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.LoginManager;
import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.commons.utils.SimpleAsyncTaskListener;
import com.bellazo.api.service.ShareConnectionDeleteStrategy;
import com.bellazo.api.service.UserShareConnectionsStrategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.ShareConnection;
import com.bellazo.api.service.model.User;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharingServiceProvider
{
    private static final String TAG = "SharingServiceProvider";

    /**
     * Held weakly so the provider can be garbage collected once no caller keeps it; getInstance
     * then builds a fresh one on the next call.
     */
    private static WeakReference<SharingServiceProvider> instance;

    /**
     * Its write lock is taken by every instance method that writes account preferences, and it
     * also covers the setAccountName calls on the SharingService objects that mirror those
     * preferences.
     */
    private ReadWriteLock preferenceLock = new ReentrantReadWriteLock();
    /**
     * Guards the refreshTask field so that only one refresh is in flight; RefreshTask clears the
     * field under this same lock when it finishes or is cancelled.
     */
    private Lock refreshLock = new ReentrantLock();
    private RefreshTask refreshTask;
    private Context applicationContext;
    private User user;
    private static final Logger logger = LoggerFactory.getLogger(SharingServiceProvider.class);

    // This represents the time (in milliseconds)
    // when we last checked the server for that user's connections.
    private static long lastUpdated;

    private SharingServiceProvider(Context app, User user)
    {
        this.applicationContext = app;
        this.user = user;
    }

    /**
     * Double-checked creation: the fast path reads the weak reference without locking, and only
     * takes the class lock when there is no provider, it was collected, or it belongs to another
     * user. Example: a provider exists for user A and the call passes B, so isSameUser fails and a
     * new provider for B replaces the reference. Callers asking for A afterwards get a new A
     * provider.
     */
    public static SharingServiceProvider getInstance(Context app, User user)
    {
        // This local shadows the static field, which is why the field is always written with the
        // class name.
        SharingServiceProvider instance;
        if (SharingServiceProvider.instance == null) {
            synchronized (SharingServiceProvider.class) {
                if (SharingServiceProvider.instance == null) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Creating SharingServiceProvider for " + user.getUsername());
                    }
                    instance = new SharingServiceProvider(app, user);
                    SharingServiceProvider.instance = new WeakReference<SharingServiceProvider>(instance);
                }
                else {
                    // Another thread set the reference between the unlocked check and the lock, so
                    // the check is repeated with the same rules.
                    instance = getOrCreateProvider(app, user);
                }
            }
        }
        else {
            instance = SharingServiceProvider.instance.get();
            if ((instance == null) || !instance.getUser().isSameUser(user)) {
                synchronized (SharingServiceProvider.class) {
                    instance = getOrCreateProvider(app, user);
                }
            }
        }

        return instance;
    }

    public static long getLastUpdated()
    {
        return lastUpdated;
    }

    /**
     * Static and user-independent: removes every default-preference key that starts with any
     * prefix in SharingService.PREF_KEY_PREFIXES.
     */
    public static void clearPreferences(Context context)
    {
        logger.debug("Clearing preferences");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        int count = 0;
        for (String key : prefs.getAll().keySet()) {
            for (String prefix : SharingService.PREF_KEY_PREFIXES) {
                if (key.startsWith(prefix)) {
                    logger.debug("Removing " + key);
                    editor.remove(key);
                    count++;
                    // Stops after the first matching prefix so a key matching several prefixes is
                    // removed and counted once.
                    break;
                }
            }
        }
        // commit writes synchronously, so the count logged next reflects keys already gone from
        // storage.
        editor.commit();
        logger.debug("Removed " + count + " preference key(s)");
    }

    /**
     * Must be called with the class lock held and with the static reference already set, since it
     * dereferences it without a null check; both callers in getInstance ensure this.
     */
    private static SharingServiceProvider getOrCreateProvider(Context app, User user)
    {
        SharingServiceProvider instance = SharingServiceProvider.instance.get();
        if ((instance == null) || !instance.getUser().isSameUser(user)) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Creating SharingServiceProvider for " + user.getUsername());
            }

            instance = new SharingServiceProvider(app, user);
            SharingServiceProvider.instance = new WeakReference<SharingServiceProvider>(instance);
        }

        return instance;
    }

    public User getUser()
    {
        return user;
    }

    /**
     * Non-configurable services are always included; configurable ones only when an account name
     * is stored. As a side effect each configurable service's account name is overwritten with the
     * stored value, or with null if none is stored.
     */
    public Collection<SharingService> getConfiguredServices()
    {
        Collection<SharingService> list;

        if (isUserCurrent()) {
            final SharingService[] all = SharingService.ALL;
            list = new ArrayList<SharingService>();

            preferenceLock.readLock().lock();
            try {
                final SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(applicationContext);

                for (SharingService service : all) {
                    if (service.isConfigurable()) {
                        final String accountName = prefs.getString(
                            service.getAccountNameKey(), null);

                        service.setAccountName(accountName);

                        // only returning ones where the account name is set
                        if (accountName != null) {
                            list.add(service);
                        }
                    }
                    else {
                        list.add(service);
                    }
                }
            }
            finally {
                preferenceLock.readLock().unlock();
            }
        }
        else {
            // Returned when the provider's user is not the logged-in user; this list is immutable,
            // unlike the ArrayList above.
            list = Collections.emptyList();
        }

        return list;
    }

    /**
     * A non-forced call refreshes only if lastUpdated is not after the last login time. Example:
     * login at 1000 and lastUpdated 900 gives a refresh; lastUpdated 1500 skips it, returns null
     * and never notifies the listener. Otherwise, under refreshLock, it either starts a new task
     * or attaches the listener to the running one, and returns that task.
     */
    public SimpleAsyncTask refresh(boolean forceRefresh, SimpleAsyncTaskListener asyncTaskListener)
    {
        boolean doIt = true;
        if (!forceRefresh) {
            final LoginManager loginManager = Host.getInstance().getLoginManager();
            // lastUpdated starts at zero, so the first non-forced refresh in a process runs unless
            // the login time is negative.
            if (lastUpdated <= loginManager.getLastLoginTime()) {
                logger.info("Refreshing, lastUpdated <= last login time");
            }
            else {
                logger.info("Skipping refresh, lastUpdated > last login time");
                doIt = false;
            }
        }

        SimpleAsyncTask task = null;
        if (doIt) {
            refreshLock.lock();

            try {
                if (refreshTask == null) {
                    logger.debug("Starting new refresh task.");

                    this.refreshTask = new RefreshTask();
                    this.refreshTask.setCallBackLate(true);

                    if (asyncTaskListener != null) {
                        this.refreshTask.addSimpleAsyncTaskListener(asyncTaskListener);
                    }

                    this.refreshTask.run();
                }
                else {
                    if (asyncTaskListener != null) {
                        logger.debug("Joining existing refresh task.");
                        this.refreshTask.addSimpleAsyncTaskListener(asyncTaskListener);
                    }
                }

                task = this.refreshTask;
            }
            finally {
                refreshLock.unlock();
            }
        }

        // this could be null, if forceRefresh is false
        return task;
    }

    /**
     * Both shortcuts force the refresh, so they never return null.
     */
    public SimpleAsyncTask refresh()
    {
        return refresh(true, null);
    }

    public SimpleAsyncTask refresh(SimpleAsyncTaskListener listener)
    {
        return refresh(true, listener);
    }

    /**
     * run is called directly, so the API call blocks the calling thread. Returns false if the user
     * is not current or the API call throws APIException.
     */
    public boolean delete(String serviceName)
    {
        DeleteShareConnectionTask deleteTask = new DeleteShareConnectionTask(serviceName);
        deleteTask.run();

        return deleteTask.getResult();
    }

    /**
     * Local only: the server is not told. Only the account-name key is removed, so the service's
     * other keys stay stored.
     */
    public void disconnect(SharingService sharingService)
    {
        preferenceLock.writeLock().lock();
        try {
            SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(applicationContext);
            SharedPreferences.Editor editor = prefs.edit();

            final String prefKey = SharingService.getAccountNameKey(
                sharingService.getServiceName());

            removeAccount(editor, prefKey);
            editor.commit();

            sharingService.setAccountName(null);

            if (logger.isDebugEnabled()) {
                logger.debug("Disconnected sharing service :" + sharingService);
            }
        }
        finally {
            preferenceLock.writeLock().unlock();
        }
    }

    /**
     * A service counts as connected when a non-null account name is stored for it; this read takes
     * no lock.
     */
    public boolean isConnected(SharingService sharingService)
    {
        final String prefKey =
            SharingService.getAccountNameKey(sharingService.getServiceName());

        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(applicationContext);

        return prefs.getString(prefKey, null) != null;
    }

    private void fireServicesChanged()
    {
    }

    /**
     * Compared with equals against the login manager's user. Callers check it before and again
     * after network calls so results for a user who logged out meanwhile are not stored.
     */
    private boolean isUserCurrent()
    {
        if (user == null) {
            return false;
        }

        return user.equals(Host.getInstance().getLoginManager().getUser());
    }

    /**
     * Unlike clearPreferences, removes only the four keys of each service in SharingService.ALL
     * and resets every account name to null.
     */
    public void discard()
    {
        preferenceLock.writeLock().lock();
        try {
            final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(applicationContext);

            final Editor editor = prefs.edit();

            for (SharingService service : SharingService.ALL) {
                service.setAccountName(null);

                editor.remove(service.getAccountNameKey());
                editor.remove(service.getAutoShareKey());
                editor.remove(service.getDefaultOnKey());
                editor.remove(service.getUsageMemoryKey());
            }

            editor.commit();
        }
        finally {
            preferenceLock.writeLock().unlock();
        }
    }

    /**
     * Reconciles stored account names with the server's list and returns true if any key changed.
     * Example: stored "alice", server connected as "bob", so it is overwritten and counted. Not
     * stored and not connected changes nothing. Services the server omits keep their keys.
     * lastUpdated is set even when nothing changed.
     */
    private boolean updatePreferences(Collection<ShareConnection> connections)
    {
        logger.debug("Updating preferences");
        int updatedConnections = 0;
        final Map<String, SharingService> knownServices = SharingService.getAllServicesMap();

        preferenceLock.writeLock().lock();
        try {
            final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(applicationContext);

            final Editor editor = prefs.edit();
            for (ShareConnection connection : connections) {
                final String prefKey =
                    SharingService.getAccountNameKey(connection.getName());

                final SharingService service = knownServices.get(connection.getName());
                final String currentAccount = prefs.getString(prefKey, null);
                final boolean connected = connection.isConnected();
                final String newAccount = connection.getAccountName();

                // Unknown service names skip this, but their preference key is still written or
                // removed below.
                if(service != null) {
                    service.setAccountName(newAccount);
                }

                if (currentAccount == null && connected) {
                    // The server has a connection we don't know about yet
                    setAccount(editor, prefKey, newAccount);
                    updatedConnections++;
                }
                else if (currentAccount != null && !connected) {
                    // We're connected, but the server thinks we aren't
                    removeAccount(editor, prefKey);
                    updatedConnections++;
                }
                else if (currentAccount != null && connected) {
                    // We're connected, and we should be.  Just make sure the
                    // account name is the same.
                    if (!currentAccount.equals(newAccount)) {
                        setAccount(editor, prefKey, newAccount);
                        updatedConnections++;
                    }
                }
            }

            // Commits only when something changed, avoiding a write for an unchanged list.
            if (updatedConnections > 0) {
                editor.commit();
            }

            lastUpdated = System.currentTimeMillis();
        }
        finally {
            preferenceLock.writeLock().unlock();
        }

        logger.debug("Done updating references");
        return updatedConnections > 0;
    }

    private void setAccount(Editor editor, String prefKey, String accountName) {
        editor.putString(prefKey, accountName);
    }

    private void removeAccount(Editor editor, String prefKey) {
        editor.remove(prefKey);
    }

    /**
     * Implements Runnable but is run on the caller's thread by delete; success stays false when
     * the user is not current.
     */
    private class DeleteShareConnectionTask
        implements Runnable
    {
        private boolean success = false;
        private String serviceName;

        public DeleteShareConnectionTask(String serviceName)
        {
            this.serviceName = serviceName;
        }

        public void run()
        {
            final ShareConnectionDeleteStrategy strategy =
                new ShareConnectionDeleteStrategy(user, serviceName);

            boolean isCurrent = isUserCurrent();
            if (isCurrent) {
                executeStrategy(strategy);

                // Checks the user again after the network call so a logout during the request
                // leaves preferences untouched.
                if (this.success && isUserCurrent()) {
                    updatePreferences();
                }
            }
        }

        public boolean getResult()
        {
            return success;
        }

        /**
         * Clears only the account-name key and the matching service's name. It reads
         * SharingService.allServiceMap directly and null-checks it, whereas the outer
         * updatePreferences uses getAllServicesMap.
         */
        private void updatePreferences()
        {
            preferenceLock.writeLock().lock();
            try {
                final SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(applicationContext);

                final Editor editor = prefs.edit();

                final String prefKey =
                    SharingService.getAccountNameKey(this.serviceName);

                editor.remove(prefKey);
                editor.commit();

                final Map<String, SharingService> allServices = SharingService.allServiceMap;
                if (allServices != null && allServices.containsKey(serviceName)) {
                    final SharingService service = allServices.get(serviceName);
                    service.setAccountName(null);
                }

                // Stamping lastUpdated after the login time makes a later non-forced refresh skip
                // the server.
                lastUpdated = System.currentTimeMillis();
            }
            finally {
                preferenceLock.writeLock().unlock();
            }
        }

        private void executeStrategy(ShareConnectionDeleteStrategy strategy)
        {
            try {
                ApiService apiService = Host.getInstance().getApiService();
                apiService.execute(strategy);
                this.success = true;
            }
            catch (APIException e) {
                Log.e(TAG, "Error deleting user's share connection: " + this.serviceName, e);
                this.success = false;
            }
        }
    }

    /**
     * The superclass gets one internal listener that forwards each callback to every listener in
     * the list. This lets refresh attach several callers to the same running task.
     */
    public class RefreshTask
        extends SimpleAsyncTask
    {
        /**
         * From refresh, listeners are added while refreshLock is held.
         */
        private List<SimpleAsyncTaskListener> listeners = new ArrayList<SimpleAsyncTaskListener>();
        private SimpleAsyncTaskListener loneListener;

        public RefreshTask()
        {
            super.setSimpleAsyncTaskListener(new SimpleAsyncTaskListener() {
                public void onPreExecute(SimpleAsyncTask task)
                {
                    for (SimpleAsyncTaskListener l : listeners) {
                        l.onPreExecute(task);
                    }
                }

                public void onPostExecute(SimpleAsyncTask task)
                {
                    // The task field is cleared before listeners run, so a listener that calls
                    // refresh starts a new task instead of joining this finished one.
                    destroyTask();
                    for (SimpleAsyncTaskListener l : listeners) {
                        l.onPostExecute(task);
                    }
                }

                public void onCancelled(SimpleAsyncTask task)
                {
                    destroyTask();
                    for (SimpleAsyncTaskListener l : listeners) {
                        l.onCancelled(task);
                    }
                }

                private void destroyTask()
                {
                    logger.debug("Destroying old refresh task");

                    refreshLock.lock();
                    try {
                        refreshTask = null;
                    }
                    finally {
                        refreshLock.unlock();
                    }

                    logger.debug("Destroyed old refresh task");
                }
            });
        }

        public void addSimpleAsyncTaskListener(final SimpleAsyncTaskListener listener)
        {
            listeners.add(listener);
            notifyLateIfNeeded();
        }

        /**
         * Keeps one replaceable slot inside the list for the classic single-listener setter.
         * Example: set L1 gives [L1], set L2 gives [L2], set null gives []. A listener already in
         * the list is ignored. The constructor's internal listener goes through super and bypasses
         * this override.
         */
        @Override
        public void setSimpleAsyncTaskListener(SimpleAsyncTaskListener listener)
        {
            if((listener == null) && (loneListener != null)) {
                listeners.remove(loneListener);
                loneListener = null;
            }
            else if ((listener != null) && !listeners.contains(listener)) {
                listeners.remove(loneListener);
                loneListener = listener;
                addSimpleAsyncTaskListener(loneListener);
            }
        }

        /**
         * Fetches the connections, checks the user again after the call, and reconciles.
         * fireServicesChanged is called only when at least one preference changed.
         */
        @Override
        protected void doInBackground()
        {
            logger.debug("Refreshing in background");

            UserShareConnectionsStrategy strategy =
                new UserShareConnectionsStrategy(user);

            final boolean isCurrent = isUserCurrent();
            if (isCurrent) {
                if (executeStrategy(strategy) && isUserCurrent()) {
                    if (updatePreferences(strategy.getConnections())) {
                        fireServicesChanged();
                    }
                }
            }

            logger.debug("Finished refreshing in background");
        }

        /**
         * Returns false only for APIException; any other exception propagates out of
         * doInBackground.
         */
        private boolean executeStrategy(UserShareConnectionsStrategy strategy)
        {
            boolean success;

            try {
                ApiService service = Host.getInstance().getApiService();
                service.execute(strategy);
                success = true;
            }
            catch (APIException e) {
                Log.e(TAG, "Error retrieving user sharing connections", e);
                success = false;
            }

            return success;
        }
    }
}
