/*
 * Wraps another ApiService with a disk cache of serialized Strategy objects, one file per strategy
 * cache code under cacheRoot. execute takes cacheLock, then loadCachedOrCreate either restores a
 * file the validation policy accepts or calls the wrapped service and, on a success response code,
 * writes the strategy back to disk. Every cleanUpInterval-th call starts a routine cleanup, and
 * freeDiskResources starts a full one. Both run a Cleaner that takes the same lock, deletes
 * expired files and trims the rest to maxCacheSize. Key, type and identity methods delegate to the
 * wrapped service.
 */
package com.bellazo.android.commons.api;

import com.bellazo.android.commons.cache.CacheUtil;
import com.bellazo.android.commons.cache.ManageableCache;
import com.bellazo.android.commons.utils.FileModifiedDateComparator;
import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.Strategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.transport.TransportType;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedApiService implements ApiService, ManageableCache {

    private static final Logger logger =
            LoggerFactory.getLogger(CachedApiService.class);
    
    private ApiService apiService;
    private CacheValidationPolicy policy;
    private File cacheRoot;
    /**
     * Guards the cache directory for execute and every Cleaner run, and is exposed through
     * getLock. Being reentrant lets a synchronous cleanup inside execute lock it again on the same
     * thread.
     */
    private Lock cacheLock = new ReentrantLock();
    /**
     * Counts execute calls; compared with cleanUpInterval to decide when to clean up.
     */
    private int executionCount;
    private short cleanUpInterval;
    private long maxCacheSize;
    /**
     * Age limit in milliseconds for routine cleanup; zero or less turns routine cleanup off.
     */
    private long maxLifetime;
    
    /**
     * Uses the default ExpiredValidationPolicy built from maxLifetime.
     */
    public CachedApiService(ApiService apiService, 
            File cacheRoot, long maxLifetime, long maxCacheSize, short cleanUpInterval ){
        this(apiService, cacheRoot, null, maxLifetime, maxCacheSize, cleanUpInterval);
    }
    
    public CachedApiService(ApiService apiService, File cacheRoot, CacheValidationPolicy policy, 
            long maxLifetime, long maxCacheSize, short cleanUpInterval){
        System.setProperty("java.version", "1.6.0_15");
        
        this.apiService = apiService;
        this.cacheRoot = cacheRoot;
        this.policy = policy;
        // A null policy falls back to age-based validity with the same lifetime the cleaner uses,
        // so a file is served only while routine cleanup would keep it.
        if (this.policy == null){
            this.policy = new ExpiredValidationPolicy(maxLifetime);
        }
        this.maxLifetime = maxLifetime;
        this.maxCacheSize = maxCacheSize;
        this.cleanUpInterval = cleanUpInterval;
    }
    
    @Override
    public boolean equals(Object o) {
        return apiService.equals(o);
    }
    
    @Override
    public Strategy execute(Strategy strategy) throws APIException {
        cacheLock.lock();
        try {
            Strategy result = loadCachedOrCreate(strategy);
            
            // executionCount starts at zero, so the first call cleans up; with cleanUpInterval 10,
            // cleanups follow calls 1, 11, 21 and so on. A cleanUpInterval of zero makes this
            // modulo throw ArithmeticException.
            if (executionCount % cleanUpInterval == 0){
                if (logger.isDebugEnabled()){
                    logger.debug("Reached clean up threshold: executionCount=" + 
                            executionCount + ", cleanUpInterval=" + cleanUpInterval);
                }
                // Runs on this thread while cacheLock is held, so the next request waits for the
                // cleanup to finish.
                routineCleanUp(false);
            }
            executionCount++;
            
            return result;
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Returns a restored strategy when a non-empty file exists and the policy accepts it;
     * otherwise executes the given strategy and returns that same object.
     */
    protected Strategy loadCachedOrCreate(Strategy strategy) throws APIException {
        File cache = null;
        Strategy resultStrategy = null;
        try {
            if (logger.isDebugEnabled()){ 
                logger.debug("Retrieving cache file for " + strategy.toString());
            }
            // If building the file throws, cache stays null and executeAndCache skips the write.
            cache = getCacheFile(strategy);
            if (logger.isDebugEnabled()){ logger.debug("Looking for cache in file: " + cache.getAbsolutePath()); }
            if (cache.exists() && cache.length() > 0 && policy.isValid(strategy, cache)) {
                long startTime = System.currentTimeMillis();
                if (logger.isDebugEnabled()){ logger.debug("Cache file " + cache.getPath() + " is valid.  age=" + (startTime - cache.lastModified())); }               
                resultStrategy = restoreStrategy(cache);
                if (logger.isDebugEnabled()){ logger.debug("Restored " + resultStrategy.toString() + " in " + (System.currentTimeMillis() - startTime) + "ms"); }
            }
        } catch (IOException e) {
            logger.error("Error with cache file", e);
        }
        // Also reached when restoreStrategy returned null for an unreadable or mismatched file;
        // the new write then replaces it.
        if (resultStrategy == null) {
            if (logger.isDebugEnabled()){ logger.debug("Cache file not available contacting server"); }
            executeAndCache(strategy, cache);
            resultStrategy = strategy;
        }
        return resultStrategy;
    }

    protected Strategy executeAndCache(Strategy strategy, File cacheFile)
            throws APIException {
        if (logger.isDebugEnabled()){ logger.debug("Querying server for " + strategy.toString()); }
        long startTime = System.currentTimeMillis();
        
        Strategy result = apiService.execute(strategy);
        if (logger.isDebugEnabled()){ logger.debug("Received server response after " + (System.currentTimeMillis() - startTime) + "ms"); }
        // Only responses whose code equals HTTPResponseCode.SUCCESS are stored, so failed requests
        // go back to the server next time instead of being served from disk.
        if (cacheFile != null && result.getApiResponse().getResponseCode() == HTTPResponseCode.SUCCESS.getCode()) {
            saveStrategy(cacheFile, strategy);
        }
        if (logger.isDebugEnabled()){ logger.debug("Returning: " + result.toString()); }
        return result;
    }

    /**
     * Writes the strategy with Java serialization, replacing any existing file. Write errors are
     * logged and not passed on, so the request still returns its result.
     */
    protected void saveStrategy(File cache, Strategy strategy) {
        try {
            if (logger.isDebugEnabled()){ logger.debug("Saving results to " + cache.getAbsolutePath()); }
            FileOutputStream fos = new FileOutputStream(cache);
            if (fos != null) {
                try {
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    oos.writeObject(strategy);
                    oos.flush();
                    oos.close();
                } finally {
                    fos.close();
                }
            }
        } catch (IOException e) {
            logger.error("Error writing to cache file", e);
        }
    }

    /**
     * Returns null when the stored class is unknown, is not a Strategy, or the stream holds
     * primitive data instead of an object; other IOExceptions go to the caller.
     */
    protected Strategy restoreStrategy(File cache) throws IOException {
        Strategy strategy = null;
        try {
            FileInputStream fis = new FileInputStream(cache);
            if (fis != null) {
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    strategy = (Strategy) ois.readObject();
                    ois.close();
                } finally {
                    fis.close();
                }
            }
        } catch (ClassNotFoundException e) {
            logger.error("Unrecognized strategy type found in cache", e);
        } catch (ClassCastException e) {
            logger.error("Unable to deserialize cached strategy from "
                    + cache.getName(), e);
        } catch (OptionalDataException e) {
            logger.error("Unable to deserialize cached strategy from "
                    + cache.getName(), e);
        }
        return strategy;
    }

    @Override
    public void freeDiskResources() {
        freeDiskResources(true);
    }

    /**
     * Passes a lifetime of zero, which isExpired treats as expired for every file, so all cached
     * files are deleted before the size trim runs. When async, the new thread waits for cacheLock.
     */
    public void freeDiskResources(boolean async) {
        if (logger.isDebugEnabled()){ logger.debug("Cleaning all cached API strategies: root="
                    + cacheRoot + ", async=" + async); }
        cleanUp(0, async);
    }

    /**
     * Nothing is held in memory; every cached result lives on disk.
     */
    @Override
    public void freeMemoryResources() {
        // Do nothing...
    }

    @Override
    public String getApiKey() {
        return apiService.getApiKey();
    }

    @Override
    public Lock getLock() {
        return cacheLock;
    }
    
    /**
     * Each strategy maps to the file named by its cacheCode directly under cacheRoot, so
     * strategies with equal codes share one file.
     */
    protected File getCacheFile(Strategy strategy) throws IOException {
        return new File(cacheRoot, strategy.cacheCode());
    }

    public CacheValidationPolicy getValidationPolicy() {
        return policy;
    }

    @Override
    public TransportType getType() {
        return apiService.getType();
    }

    @Override
    public int hashCode() {
        return apiService.hashCode();
    }

    @Override
    public void setApiKey(String apiKey) {
        apiService.setApiKey(apiKey);
    }

    @Override
    public void setApiPrivateKey(String apiPrivateKey) {
        apiService.setApiPrivateKey(apiPrivateKey);
    }
    
    @Override
    public void setType(TransportType type) {
        apiService.setType(type);
    }

    @Override
    public String toString() {
        return apiService.toString();
    }
    
    /**
     * The lifetime argument, not the field, decides expiry, which lets freeDiskResources pass
     * zero. When async, the Cleaner runs on a newly started thread.
     */
    protected void cleanUp(long maxLifetime, boolean async){
        Cleaner cleaner = new Cleaner(cacheRoot, maxLifetime, maxCacheSize);
        if (async){
            new Thread(cleaner).start();
        } else {
            cleaner.run();
        }
    }
    
    protected void routineCleanUp(boolean async){
        // A lifetime of zero or less would delete every file, so routine cleanup is skipped then.
        if (maxLifetime > 0){
            long startTime = System.currentTimeMillis();
            if (logger.isDebugEnabled()){ logger.debug("Performing routine clean up..."); }
            cleanUp(maxLifetime, async);
            if (logger.isDebugEnabled()){ logger.debug("Routine clean up completed in " + (System.currentTimeMillis() - startTime) + "ms"); }
        }
    }
    
    /**
     * Takes cacheLock for the whole pass, so no execute call reads or writes cache files while it
     * deletes them.
     */
    private class Cleaner implements Runnable {
        private File cacheRoot;
        private long maxLifetime;
        private long maxCacheSize;
        
        public Cleaner(File cacheRoot, long maxLifetime, long maxCacheSize) {
            this.cacheRoot = cacheRoot;
            this.maxLifetime = maxLifetime;
            this.maxCacheSize = maxCacheSize;
        }
        
        @Override
        public void run() {
            if (logger.isDebugEnabled()){ logger.debug("Running cleaner for API strategy cache: root=" + cacheRoot + ", maxLifetime=" + maxLifetime); }
            
            cacheLock.lock();
            try {
                removeExpired();
                // Listed again after removeExpired so deleted files are not passed to the trim.
                File[] files = getFiles();
                if (files != null && files.length > 0){
                    CacheUtil.trimToFit(new FileModifiedDateComparator(true), files, maxCacheSize);
                }
            } finally {
                cacheLock.unlock();
            }
            if (logger.isDebugEnabled()){ logger.debug("Finished cleaning API strategy cache: root=" + cacheRoot + ", maxLifetime=" + maxLifetime); }
        }

        private void removeExpired() {
            int deleteCount = 0;
            File[] files = getFiles();
            if (files != null){
                for (File file : files) {
                    // Time is read per file, so each age is measured at the moment that file is
                    // checked.
                    long now = System.currentTimeMillis();
                    // Example: with maxLifetime 60000, a file last modified 90000 ms ago is
                    // deleted, while one exactly 60000 ms old stays.
                    if (isExpired(file, now, maxLifetime)) {
                        if (logger.isDebugEnabled()){ logger.debug("File " + file + " is expired: lastModified=" + file.lastModified() + ", maxLifetime=" + maxLifetime + ", age=" + (now - file.lastModified())); }
                        // The delete result is not checked, so deleteCount counts attempts.
                        file.delete();
                        ++deleteCount;
                    } else {
                        if (logger.isDebugEnabled()){ logger.debug("File " + file + " is valid: lastModified=" + file.lastModified() + ", maxLifetime=" + maxLifetime + ", age=" + (now - file.lastModified())); }
                    }
                }
                if (logger.isDebugEnabled()){ logger.debug("Deleted " + deleteCount + " of " + files.length + " file(s)"); }
            }
        }

        private File[] getFiles() {
            // Only regular files, not subdirectories; listFiles gives null when cacheRoot is not a
            // readable directory, which both callers check.
            return cacheRoot.listFiles((FileFilter)FileFilterUtils.fileFileFilter());
        }

    }
    
    /**
     * Decides whether an existing, non-empty cache file may be served for a strategy.
     */
    public static interface CacheValidationPolicy {
        public boolean isValid(Strategy strategy, File cacheFile);
    }
    
    public static class ExpiredValidationPolicy implements CacheValidationPolicy {
        private long maxLiftetime;
        
        public ExpiredValidationPolicy(long maxLifetime) {
            this.maxLiftetime = maxLifetime;
        }

        @Override
        public boolean isValid(Strategy strategy, File cacheFile) {
            // A null file is never valid; otherwise a file is valid while not older than the
            // lifetime, so a lifetime of zero or less never accepts a file and every request
            // reaches the server.
            return cacheFile == null  ? false : !isExpired(cacheFile, System.currentTimeMillis(), maxLiftetime);
        }
    }
    
    /**
     * A lifetime of zero or less means expired regardless of age; otherwise a file is expired once
     * its age in milliseconds strictly exceeds the lifetime.
     */
    private static boolean isExpired(File file, long currentTime, long maxLifetime){
        long lastModified = file.lastModified();
        return maxLifetime <= 0 ? true : (currentTime - lastModified) > maxLifetime;
    }
}
