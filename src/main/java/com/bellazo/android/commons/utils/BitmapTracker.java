package com.bellazo.android.commons.utils;

import android.graphics.Bitmap;

import com.bellazo.android.commons.Host;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to help with keeping track of bitmap resources and any possible OOM issues.
 */
public class BitmapTracker {
    /**
     * Tracks bitmaps through weak references so tracking never keeps a bitmap alive.
     */
    private static final Logger logger = LoggerFactory.getLogger(BitmapTracker.class);

    private List<LoadedBitmap> bitmaps = new LinkedList<LoadedBitmap>();

    /**
     * Add a bitmap to the tracked list.
     * 
     * @param context Any useful description to specify where this bitmap was loaded for tracking
     *        purposes
     * @param bitmap The bitmap to track
     */
    public void add(String context, Bitmap bitmap) {
        // Tracking happens only when Host.debug() is true; otherwise nothing is recorded.
        if (!Host.debug()) {
            return;
        }

        // Remove any already recycled/gced bitmaps
        this.trim();

        if (bitmap != null) {
            LoadedBitmap lb = new LoadedBitmap(context, bitmap);

            synchronized (bitmaps) {
                bitmaps.add(lb);
            }

            logger.debug("Adding " + lb.width + "x" + lb.height + " bitmap " + lb.getContext()
                    + " to tracking list");
        }
    }

    /**
     * Trim the list of tracked bitmaps so that only those still in memory are kept.
     */
    public void trim() {
        LoadedBitmap lb;
        int removedCount = 0;
        int totalSize = 0;

        // The list is locked because add, trim and list may run on different threads. totalSize is
        // the count before removal, so the log reads, for example, "Removed 2 ... of 5".
        synchronized (bitmaps) {
            totalSize = bitmaps.size();
            Iterator<LoadedBitmap> iter = bitmaps.listIterator();
            while (iter.hasNext()) {
                lb = iter.next();
                if (!lb.isValid()) {
                    iter.remove();
                    removedCount++;

                    logger.debug("Removing GCed " + lb.width + "x" + lb.height + " bitmap "
                            + lb.getContext() + " from tracking list");
                }
            }
        }

        if (removedCount > 0) {
            logger.info("Removed " + removedCount + " GCed bitamp(s) of " + totalSize
                    + " total in tracking list");
        }
    }

    /**
     * Iterate through the tracked list and output info about what bitmaps are currently in memory.
     */
    public void list() {
        LoadedBitmap lb;

        // Asks for a collection first so that trim can drop bitmaps that are no longer referenced.
        // The VM may ignore the request.
        System.gc();

        this.trim();

        synchronized (bitmaps) {
            if (bitmaps.size() == 0) {
                logger.info("No tracked bitmaps");
            } else {
                logger.info(bitmaps.size() + " tracked bitmaps in memory:");
                Iterator<LoadedBitmap> iter = bitmaps.listIterator();
                while (iter.hasNext()) {
                    lb = iter.next();
                    // A bitmap can be collected between trim and this loop, so fewer lines may be
                    // logged than the count reported above.
                    if (lb.isValid()) {
                        logger.info(lb.width + "x" + lb.height + " bitmap " + lb.getContext());
                    }
                }
            }
        }
    }

    /**
     * Class to store info about a bitmap
     */
    private static class LoadedBitmap {
        private String context;

        private int width;

        private int height;

        private WeakReference<Bitmap> bitmapRef;

        public LoadedBitmap(String context, Bitmap bitmap) {
            this.context = context;
            // Width and height are copied now so they can still be logged after the bitmap itself
            // has been collected.
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
            this.bitmapRef = new WeakReference<Bitmap>(bitmap);
        }

        public String getContext() {
            return context;
        }

        public boolean isValid() {
            return (bitmapRef.get() != null);
        }
    }
}
