package com.bellazo.android.commons.cache;

import android.util.Log;

import com.bellazo.android.commons.Host;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CacheUtil {
    private static String TAG = CacheUtil.class.getSimpleName();

    /**
     * Deletes files, starting from the end of the given order, until their total byte size fits the target size. No
     * locks will be applied to the files while they are being deleted.
     * 
     * @param order
     *            Order of the files; files at the end of this order are deleted first
     * @param files
     *            The files that will undergo trimming
     * @param targetSize
     *            The desired maximum byte size of the result
     * @return If the actual size used by the files is less than or equal to targetSize; false if order or files is
     *         missing or empty
     */
    public static boolean trimToFit(Comparator<File> order, File[] files, long targetSize) {
        boolean result = false;

        // If order or files is null or empty, nothing is deleted and the result stays false.
        if (order != null && files != null && files.length != 0) {
            long originalSize = getTotalByteSize(files);
            long resultSize = originalSize;

            // trim
            if (originalSize > targetSize) {
                if (Host.debug()) {
                    Log.d(TAG, "Attempting to trim back at least: " + (originalSize - targetSize) + " bytes");
                }

                // Arrays.asList is backed by the array, so sorting and reversing here also reorder
                // the caller's files array.
                List<File> fileList = Arrays.asList(files);
                Collections.sort(fileList, order);
                // After reversing, the files at the end of the given order come first and are
                // deleted first.
                Collections.reverse(fileList);

                for (File file : fileList) {
                    if (resultSize <= targetSize) {
                        break;
                    }

                    // The size is read before deleting because length() returns 0 once the file is
                    // gone.
                    long size = file.length();
                    if (file.delete()) {
                        if (Host.debug()) {
                            Log.d(TAG, "Trimming (deleting) file: " + file);
                        }

                        // Only successful deletions reduce resultSize, so a failed delete can
                        // leave the result false. Example: files of 100 and 50 bytes with target
                        // 120: deleting the 50-byte one leaves 100, which fits.
                        resultSize -= size;

                    } else {
                        if (Host.debug()) {
                            Log.d(TAG, "Failed to trim (delete) file: " + file);
                        }
                    }
                }

                if (Host.debug()) {
                    Log.d(TAG, "Result of trim: originalSize=" + originalSize + ", targetSize=" + targetSize + ", resultSize="
                            + resultSize);
                }

                result = resultSize <= targetSize;

            } else {
                // detected no need for trim
                if (Host.debug()) {
                    Log.d(TAG, "No trimming necessary. Max byte size not exceeded: currentSize=" + originalSize + ", targetSize="
                            + targetSize);
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * A null array counts as 0 bytes; a null element throws NullPointerException. Missing files
     * count as 0.
     */
    public static long getTotalByteSize(File[] files) {
        long size = 0;

        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }

        return size;
    }

}
