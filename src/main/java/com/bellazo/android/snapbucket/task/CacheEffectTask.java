/*
 * Compresses a bitmap to a quality-100 JPEG off the UI thread and stores it under a given filename
 * with ImageStorage.saveToTemp, returning the saved Uri or null. A static synchronized set shared
 * by every instance lets only one task at a time work on a filename. A second task for the same
 * name that starts while the first runs returns null at once and writes nothing.
 */
package com.bellazo.android.snapbucket.task;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.bellazo.android.commons.utils.Image;
import com.bellazo.android.snapbucket.storage.ImageStorage;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheEffectTask extends AsyncTask<Void, Void, Uri> {
    private static final Logger logger = LoggerFactory.getLogger(CacheEffectTask.class);

    /**
     * Holds the filenames being written right now; it is static so concurrent tasks see each
     * other's claims.
     */
    private static Set<String> effectCacheWorkList = Collections.synchronizedSet(new HashSet<String>());

    private String filename;

    private Bitmap bitmap;

    private ImageStorage imageStorage;

    public CacheEffectTask(String filename, Bitmap bitmap, ImageStorage imageStorage) {
        this.filename = filename;
        this.bitmap = bitmap;
        this.imageStorage = imageStorage;
    }

    @Override
    protected Uri doInBackground(Void... nothing) {
        Uri uri = null;
        // If another task already holds this filename, the write is skipped and null is returned.
        if (putIfAbsent(effectCacheWorkList, filename)) {
            try {
                byte[] data = Image.toByteArray(bitmap, Bitmap.CompressFormat.JPEG, 100);
                try {
                    uri = imageStorage.saveToTemp(filename, data);
                } catch (IOException e) {
                    logger.warn("Failed to cache effect output.", e);
                }
            } finally {
                // Releasing the name in finally means a runtime failure while compressing does not
                // leave it claimed; otherwise every later task for that name would skip.
                effectCacheWorkList.remove(filename);
            }
        }
        return uri;
    }

    /**
     * @return true if the given element was added to the given set, false if the set already contained
     * the given element.
     */
    private boolean putIfAbsent(Set<String> set, String item) {
        boolean added = false;
        // Locking the set's own monitor makes contains-then-add atomic; the per-call locking of
        // the synchronized set alone would let two threads both see the name as absent.
        synchronized (set) {
            if (!set.contains(item)) {
                set.add(item);
                added = true;
            }
            return added;
        }
    }
}
