/*
 * Queries Android MediaStore content URIs for images and videos and turns the cursor rows into
 * MediaItem lists. Each instance holds a list of URIs, chosen either from a bit mask of source
 * flags through urlSelectors or given as a single URI. queryWithType runs executeQuery on each URI
 * in turn and reads the rows with readImageQuery or readVideoQuery, depending on the type the URI
 * matcher reports. It closes each cursor and may sort the merged list by date added, newest first.
 * Static UriMatchers classify URIs by media type and by source, and they also drive the thumbnail
 * lookup. registerObservers attaches one ContentObserver per URI until unregisterObservers
 * detaches them all.
 */
package com.bellazo.android.commons.media;

import android.content.ContentUris;
import android.content.Context;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaStoreProvider {
    private static final Logger logger = LoggerFactory.getLogger(MediaStoreProvider.class);

    // Types of sources that this class can use when querying the MediaStore
    public static final int SOURCE_INTERNAL_IMAGES = 1;
    /**
     * The source flags are distinct powers of two (1, 2, 4, 8, 16, 32), so any set of them can be
     * ORed into one mask that the mask constructor tests bit by bit.
     */
    public static final int SOURCE_EXTERNAL_IMAGES = 2;

    public static final int SOURCE_INTERNAL_VIDEOS = 8;
    public static final int SOURCE_EXTERNAL_VIDEOS = 16;

    /**
     * These two fill the gaps in the bit sequence: images use bits 1, 2 and 4, videos use bits 8,
     * 16 and 32.
     */
    public static final int SOURCE_INCREDIBLE_IMAGES = 4;
    public static final int SOURCE_INCREDIBLE_VIDEOS = 32;

    /**
     * Worked values: SOURCE_ALL_IMAGES = 1|2|4 = 7, SOURCE_ALL_VIDEOS = 8|16|32 = 56, and
     * SOURCE_ALL_MEDIA = 63.
     */
    public static final int SOURCE_ALL_IMAGES = SOURCE_INTERNAL_IMAGES | SOURCE_EXTERNAL_IMAGES |
            SOURCE_INCREDIBLE_IMAGES;
    public static final int SOURCE_ALL_VIDEOS = SOURCE_INTERNAL_VIDEOS | SOURCE_EXTERNAL_VIDEOS |
            SOURCE_INCREDIBLE_VIDEOS;
    public static final int SOURCE_ALL_MEDIA = SOURCE_ALL_IMAGES | SOURCE_ALL_VIDEOS;

    // Unique Uri for HTC Incredible
    public static final Uri HTC_INCREDIBLE_IMAGE_URI =
            Uri.parse("content://media/phoneStorage/images/media");
    public static final Uri HTC_INCREDIBLE_VIDEO_URI =
            Uri.parse("content://media/phoneStorage/video/media");

    /**
     * These values double as UriMatcher codes in mediaUriTypeMatcher, so they must stay distinct
     * from UriMatcher.NO_MATCH (-1).
     */
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_IMAGE_THUMBNAIL = 2;


    /**
     * executeQuery switches on these values; any other value makes it throw
     * IllegalArgumentException.
     */
    protected static final int SEARCH_TYPE_ALL =               0;
    protected static final int SEARCH_TYPE_MEDIA_DESC =        1;
    protected static final int SEARCH_TYPE_MOST_RECENT_DESC =  2;

    /**
     * The projection order matters: executeQuery sorts the most-recent query by columns[1], which
     * is DATE_ADDED here and in the video array. readVideoQuery also reads the video columns by
     * their position 0 to 4.
     */
    public static final String[] STANDARD_IMAGE_COLUMNS =
            { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_ADDED,
                    MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.DATA, MediaStore.Images.Media.ORIENTATION };
    public static final String[] STANDARD_VIDEO_COLUMNS =
            { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_ADDED,
                    MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.DATA };
    public static final String[] STANDARD_IMAGE_THUMB_COLUMNS =
            { MediaStore.MediaColumns._ID, MediaStore.Images.Thumbnails.IMAGE_ID };

    /**
     * These are logical keys for getColumnName, not positions in the STANDARD_* arrays: COLUMN_ID
     * is 1, while _ID sits at index 0. getColumnName has no case for COLUMN_ORIENTATION, so that
     * key yields null.
     */
    public static final int COLUMN_DATE_ADDED = 0;
    public static final int COLUMN_ID = 1;
    public static final int COLUMN_DATE_TAKEN = 2;
    public static final int COLUMN_DATA = 3;
    public static final int COLUMN_SIZE = 4;
    public static final int COLUMN_ORIENTATION = 5;

    /**
     * Keys for the TYPE_IMAGE_THUMBNAIL branch of getColumnName; they reuse the values 0 and 1,
     * which is unambiguous only because the media type is switched on first.
     */
    public static final int COLUMN_THUMB_ID = 0;
    public static final int COLUMN_THUMB_IMAGE_ID = 1;

    /** Maps the given media source constant to the related media content URI. */
    private static final Hashtable<Integer,Uri> urlSelectors = new Hashtable<Integer,Uri>();

    /**
     * Only internal and external images have an entry here, so getThumbnailBaseUri returns null
     * for video and phoneStorage sources.
     */
    protected static final Hashtable<Integer,Uri> mMediaSourceToThumbnail =
            new Hashtable<Integer,Uri>();

    static {
        mMediaSourceToThumbnail.put(Integer.valueOf(SOURCE_EXTERNAL_IMAGES),
                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI);
        mMediaSourceToThumbnail.put(Integer.valueOf(SOURCE_INTERNAL_IMAGES),
                MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI);

        // The keys are the single-bit source flags, which the mask constructor tests against the
        // caller's mask.
        urlSelectors.put(SOURCE_INTERNAL_IMAGES, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        urlSelectors.put(SOURCE_EXTERNAL_IMAGES, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        urlSelectors.put(SOURCE_INCREDIBLE_IMAGES, HTC_INCREDIBLE_IMAGE_URI);

        urlSelectors.put(SOURCE_INTERNAL_VIDEOS, MediaStore.Video.Media.INTERNAL_CONTENT_URI);
        urlSelectors.put(SOURCE_EXTERNAL_VIDEOS, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        urlSelectors.put(SOURCE_INCREDIBLE_VIDEOS, HTC_INCREDIBLE_VIDEO_URI);
    }

    /**
     * The URIs that each query walks in order. queryItem names the first one in its exception.
     */
    protected Vector<Uri> urlList = new Vector<Uri>();
    private Context context = null;
    // Unmatched URIs are reported as TYPE_IMAGE
    private static final UriMatcher mediaUriTypeMatcher = new UriMatcher(TYPE_IMAGE);
    /**
     * Unmatched URIs return -1 here, which getBaseUri and getThumbnailBaseUri rely on to detect a
     * non-item URI.
     */
    private static final UriMatcher mediaUriSourceMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Each collection is registered twice, bare and with "/#" for a numeric item id, so both
        // collection and item URIs classify. substring(1) drops the path's leading slash so the
        // pattern segments line up with the matcher's path segments.
        mediaUriTypeMatcher.addURI(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getAuthority(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath().substring(1),
                TYPE_IMAGE);
        mediaUriTypeMatcher.addURI(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getAuthority(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath().substring(1) + "/#",
                TYPE_IMAGE);
        mediaUriTypeMatcher.addURI(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI.getAuthority(),
                MediaStore.Images.Media.INTERNAL_CONTENT_URI.getPath().substring(1),
                TYPE_IMAGE);
        mediaUriTypeMatcher.addURI(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI.getAuthority(),
                MediaStore.Images.Media.INTERNAL_CONTENT_URI.getPath().substring(1) + "/#",
                TYPE_IMAGE);
        mediaUriTypeMatcher.addURI(
                HTC_INCREDIBLE_IMAGE_URI.getAuthority(),
                HTC_INCREDIBLE_IMAGE_URI.getPath().substring(1),
                TYPE_IMAGE);
        mediaUriTypeMatcher.addURI(
                HTC_INCREDIBLE_IMAGE_URI.getAuthority(),
                HTC_INCREDIBLE_IMAGE_URI.getPath().substring(1)+"/#",
                TYPE_IMAGE);

        mediaUriTypeMatcher.addURI(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getAuthority(),
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath().substring(1),
                TYPE_VIDEO);
        mediaUriTypeMatcher.addURI(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getAuthority(),
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath().substring(1) + "/#",
                TYPE_VIDEO);
        mediaUriTypeMatcher.addURI(
                MediaStore.Video.Media.INTERNAL_CONTENT_URI.getAuthority(),
                MediaStore.Video.Media.INTERNAL_CONTENT_URI.getPath().substring(1),
                TYPE_VIDEO);
        mediaUriTypeMatcher.addURI(
                MediaStore.Video.Media.INTERNAL_CONTENT_URI.getAuthority(),
                MediaStore.Video.Media.INTERNAL_CONTENT_URI.getPath().substring(1) + "/#",
                TYPE_VIDEO);
        mediaUriTypeMatcher.addURI(
                HTC_INCREDIBLE_VIDEO_URI.getAuthority(),
                HTC_INCREDIBLE_VIDEO_URI.getPath().substring(1),
                TYPE_VIDEO);
        mediaUriTypeMatcher.addURI(
                HTC_INCREDIBLE_VIDEO_URI.getAuthority(),
                HTC_INCREDIBLE_VIDEO_URI.getPath().substring(1)+"/#",
                TYPE_VIDEO);


        // Only item patterns ("/#") are registered here, so a bare collection URI gives NO_MATCH,
        // and getBaseUri then uses that URI unchanged.
        mediaUriSourceMatcher.addURI(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getAuthority(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath().substring(1) + "/#",
                SOURCE_EXTERNAL_IMAGES);
        mediaUriSourceMatcher.addURI(MediaStore.Images.Media.INTERNAL_CONTENT_URI.getAuthority(),
                MediaStore.Images.Media.INTERNAL_CONTENT_URI.getPath().substring(1) + "/#",
                SOURCE_INTERNAL_IMAGES);
        mediaUriSourceMatcher.addURI(HTC_INCREDIBLE_IMAGE_URI.getAuthority(),
                HTC_INCREDIBLE_IMAGE_URI.getPath().substring(1) + "/#",
                SOURCE_INCREDIBLE_IMAGES);

        mediaUriSourceMatcher.addURI(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getAuthority(),
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath().substring(1) + "/#",
                SOURCE_EXTERNAL_VIDEOS);
        mediaUriSourceMatcher.addURI(MediaStore.Video.Media.INTERNAL_CONTENT_URI.getAuthority(),
                MediaStore.Video.Media.INTERNAL_CONTENT_URI.getPath().substring(1) + "/#",
                SOURCE_INTERNAL_VIDEOS);
        mediaUriSourceMatcher.addURI(HTC_INCREDIBLE_VIDEO_URI.getAuthority(),
                HTC_INCREDIBLE_VIDEO_URI.getPath().substring(1) + "/#",
                SOURCE_INCREDIBLE_VIDEOS);
    }

    /**
     * Holds one MediaObserver per URI registered by registerObservers, so that unregisterObservers
     * can detach each of them.
     */
    private Vector<MediaObserver> observerList = new Vector<MediaObserver>();

    /**
     * Orders items by dateAdded, descending. Explicit comparisons avoid narrowing a long
     * difference to an int. Example: dates 200 and 100 give -1, so the item dated 200 comes first.
     */
    private class DescendingMediaItemComparator implements Comparator<MediaItem> {
        @Override
        public int compare(MediaItem item0, MediaItem item1) {
            return item0.dateAdded() < item1.dateAdded() ? 1 : (item0.dateAdded() > item1.dateAdded() ? -1 : 0);
        }
    }

    /**
     * The URI may be a collection or a single item. A single item URI makes queries return just
     * that row, and getBaseUri maps it back to its collection.
     */
    public MediaStoreProvider(Context context, Uri sourceUri) {
        urlList.add(sourceUri);
        this.context = context;
    }

    /**
     * Each key whose bit is set in the mask adds its URI. Example: a mask of 6 (2|4) adds the
     * external images URI and the phoneStorage images URI. Unknown bits are ignored, and a mask of
     * 0 leaves urlList empty. Hashtable enumeration order is unspecified, so the order of urlList
     * is not fixed.
     */
    public MediaStoreProvider(Context context, int sources) {
        Enumeration<Integer> selectors = urlSelectors.keys();
        while (selectors.hasMoreElements()) {
            int currentSelector = selectors.nextElement();
            if ((sources & currentSelector) != 0) {
                urlList.add(urlSelectors.get(currentSelector));
            }
        }
        this.context = context;
    }

    /**
     * Returns the OS specific constant name for the particular column at the given index.
     *
     * @param mediaType one of the type constants defined in this class
     * @param column one of the column constants defined in this class
     * @return the column name, or <code>null</code> if the column is unknown
     */
    public static String getColumnName(int mediaType, int column) {
        // Any unknown mediaType/column pair leaves s null. The image and video branches return the
        // same-named MediaStore columns for each key.
        String s = null;
        switch(mediaType) {
            case TYPE_IMAGE:
                switch(column) {
                    case COLUMN_DATE_TAKEN:
                        s = MediaStore.Images.Media.DATE_TAKEN;
                        break;
                    case COLUMN_DATA:
                        s = MediaStore.Images.Media.DATA;
                        break;
                    case COLUMN_DATE_ADDED:
                        s = MediaStore.Images.Media.DATE_ADDED;
                        break;
                    case COLUMN_ID:
                        s = MediaStore.Images.Media._ID;
                        break;
                    case COLUMN_SIZE:
                        s = MediaStore.Images.Media.SIZE;
                        break;
                }
                break;
            case TYPE_VIDEO:
                switch(column) {
                    case COLUMN_DATE_TAKEN:
                        s = MediaStore.Video.Media.DATE_TAKEN;
                        break;
                    case COLUMN_DATA:
                        s = MediaStore.Video.Media.DATA;
                        break;
                    case COLUMN_DATE_ADDED:
                        s = MediaStore.Video.Media.DATE_ADDED;
                        break;
                    case COLUMN_ID:
                        s = MediaStore.Video.Media._ID;
                        break;
                    case COLUMN_SIZE:
                        s = MediaStore.Video.Media.SIZE;
                        break;
                }
                break;
            case TYPE_IMAGE_THUMBNAIL:
                switch(column) {
                    case COLUMN_THUMB_ID:
                        s = MediaStore.MediaColumns._ID;
                        break;
                    case COLUMN_THUMB_IMAGE_ID:
                        s = MediaStore.Images.Thumbnails.IMAGE_ID;
                }
        }
        return s;
    }

    /**
     * Returns the OS specific constant name for the particular column at the given index.
     *
     * @param sourceUri URI of the media item
     * @param column one of the column constants defined in this class
     * @return the column name, or <code>null</code> if the column is unknown
     */
    public static String getColumnName(Uri sourceUri, int column) {
        // getUriType only yields TYPE_IMAGE or TYPE_VIDEO, so this overload never reaches the
        // thumbnail branch.
        return getColumnName(getUriType(sourceUri), column);
    }

    /**
     * Returns the media store id parsed from the URI.
     */
    public static long getMediaId(Uri uri) {
        // Takes the text after the last '/'. Example: ".../images/media/42" gives 42, and a path
        // with no slash gives 0. A path ending in a non-numeric segment, such as a collection URI
        // or a trailing slash, makes Long.parseLong throw NumberFormatException.
        long id = 0;
        String path = uri.getPath();
        int pos = path.lastIndexOf('/');
        if( pos >= 0 && pos < path.length() ) {
            String strId = path.substring(pos+1);
            id = Long.parseLong(strId);
        }
        return id;
    }

    /**
     * Returns the type as determined by mediaUriTypeMatcher.
     */
    public static int getType(Uri mediaUri) {
        // Returns the raw matcher code, without the TYPE_IMAGE fallback that getUriType applies.
        return mediaUriTypeMatcher.match(mediaUri);
    }

    /**
     * Every observer shares the same callback and is registered with notifyForDescendants true, so
     * a change under a collection, such as a new item id, also fires. Calling this again adds a
     * second set, and the callback then runs once per set for each change.
     */
    public void registerObservers(MediaContentObserver observer)
    {
        Uri uri;

        for (int i = 0; i < urlList.size(); i++)
        {
            uri = urlList.get(i);
            MediaObserver mediaObserver = new MediaObserver(observer);
            context.getContentResolver().registerContentObserver(uri, true, mediaObserver);
            observerList.add(mediaObserver);
        }
    }

    public void unregisterObservers()
    {
        // Removes from the front until the list is empty, so a later registerObservers starts with
        // no stale entries.
        while (!observerList.isEmpty()) {
            MediaObserver mediaObserver = observerList.remove(0);
            context.getContentResolver().unregisterContentObserver(mediaObserver);
        }
    }

    /**
     * Rows come back in urlList order, then in cursor order, without sorting.
     */
    public List<MediaItem> queryAll() {
        return queryWithType(SEARCH_TYPE_ALL);
    }

    /**
     * Reads every row and then sorts the merged list by dateAdded, newest first.
     */
    public List<MediaItem> queryAllDesc() {
        return queryWithType(SEARCH_TYPE_MEDIA_DESC);
    }

    /**
     * Keeps at most one row per URI, the newest by DATE_ADDED, and sorts those rows. The first
     * element is therefore the newest item across all sources.
     */
    public List<MediaItem> queryMostRecentDesc() {
        return queryWithType(SEARCH_TYPE_MOST_RECENT_DESC);
    }

    // Return the base Uri which can be used to generate a
    // particular uri via id.
    private Uri getBaseUri(Uri sourceUri) {
        // Example: ".../external/images/media/42" matches SOURCE_EXTERNAL_IMAGES and yields the
        // external images collection URI. An unmatched URI gives -1, which has no key, so the URI
        // itself is used.
        Uri baseUri = urlSelectors.get(mediaUriSourceMatcher.match(sourceUri));
        if( baseUri == null ) baseUri = sourceUri;
        return baseUri;
    }

    /**
     * limit 0 means no limit to the readers. postQuerySort asks queryWithType to sort the merged
     * output.
     */
    protected static class QueryResult {
        public Cursor cursor;
        public boolean postQuerySort;
        public int limit;
    }

    protected QueryResult executeQuery(int searchType, Uri uri, String[] columns) {
        QueryResult result = new QueryResult();

        switch (searchType) {
            case SEARCH_TYPE_ALL:
                result.cursor = context.getContentResolver().query(uri, columns, null, null,
                        null);
                break;
            case SEARCH_TYPE_MEDIA_DESC:
                result.cursor = context.getContentResolver().query(uri, columns, null, null,
                        null);
                result.postQuerySort = true;
                break;
            case SEARCH_TYPE_MOST_RECENT_DESC:
                // columns[1] is DATE_ADDED in both standard projections, so the cursor starts at
                // the newest row, and limit 1 then keeps just that row.
                result.cursor = context.getContentResolver().query(uri, columns, null, null,
                        columns[1] + " DESC");
                result.limit = 1;
                result.postQuerySort = true;
                break;
            default:
                // Thrown before any query runs, so no cursor needs closing.
                throw new IllegalArgumentException("Unknown search type: " + searchType);
        }

        return result;
    }

    private List<MediaItem> queryWithType(int searchType) {
        List<MediaItem> output = new ArrayList<MediaItem>();
        Cursor cur = null;
        Uri currentUri;
        Uri mediaUri;
        int mediaType;
        String[] columns;
        QueryResult result;
        boolean postQuerySort = false;

        Enumeration<Uri> urls = urlList.elements();
        while (urls.hasMoreElements()) {
            currentUri = urls.nextElement();
            // The type picks both the projection and the reader. The base URI is the collection
            // used to build each item's URI from its id.
            mediaType = getUriType(currentUri);
            columns = getColumns(mediaType);
            mediaUri = getBaseUri(currentUri);

            result = executeQuery(searchType, currentUri, columns);
            // ORed across URIs, so a single request to sort leads to a sort of the whole merged
            // list.
            postQuerySort |= result.postQuerySort;

            cur = result.cursor;
            // moveToFirst is false for an empty cursor. This skips the readers, whose do-while
            // loops read the current row before advancing.
            if( cur != null && cur.moveToFirst() ) {
                // getUriType returns only TYPE_IMAGE or TYPE_VIDEO, so exactly one of these two
                // readers runs.
                if( mediaType == TYPE_IMAGE )
                    readImageQuery(output, cur, mediaUri, result.limit);
                else if( mediaType == TYPE_VIDEO )
                    readVideoQuery(output, cur, columns, mediaUri, result.limit);
            }
            // Each cursor is closed before the next URI is queried.
            if (cur != null ) cur.close();
            cur = null;
        }
        if( postQuerySort )
        {
            // Collections.sort is stable, so items with equal dateAdded keep their per-URI order.
            Collections.sort(output, new DescendingMediaItemComparator());
        }

        return output;
    }

    /**
     * Columns are looked up by name, so a projection without some of them still works. A missing
     * column has index -1 and takes the placeholder value.
     */
    private void readImageQuery(List<MediaItem> output, Cursor cursor, Uri baseUri, int limit) {
        long id;

        Uri mediaUri;
        long dateAdded;
        String displayName;
        int size;
        String dataPath;
        int orientation;
        int count=0;

        int idCol = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
        int dateAddedCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
        int displayNameCol = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
        int sizeCol = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
        int dataPathCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        int orientationCol = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);

        // i counts every row, including skipped ones, for the log index. count only counts added
        // items, so the limit applies to valid items.
        int i=0;
        do {
            // Missing columns get placeholder values; a record lacking
            // id, date, size and data path together is skipped as invalid.
            id = idCol == -1 ? -1 : cursor.getLong(idCol);
            // With no id column, the item URI stays the base URI, because there is no id to
            // append.
            mediaUri = idCol == -1 ? baseUri : ContentUris.withAppendedId(baseUri, id);
            dateAdded = dateAddedCol == -1 ? -1 : cursor.getLong(dateAddedCol);
            displayName = displayNameCol == -1 ? null : cursor.getString(displayNameCol);
            size = sizeCol == -1 ? -1 : cursor.getInt(sizeCol);
            dataPath = dataPathCol == -1 ? null : cursor.getString(dataPathCol);
            orientation = orientationCol == -1 ? 0 : cursor.getInt(orientationCol);

            if (id == -1 && dateAdded == -1 && size == -1 && dataPath == null) {
                logger.warn("Unable to build media item from " + baseUri + "[" + i + "]");
            } else {
                output.add(new MediaItem(mediaUri, id, dateAdded, displayName, size,
                        dataPath, orientation));

                ++count;
            }

            // The loop condition calls moveToNext before testing the limit. With limit 1 it stops
            // once count reaches 1, and limit 0 reads every row.
            ++i;
        }
        while (cursor.moveToNext() && (limit == 0 || count < limit));
    }

    /**
     * Columns are located by their position in the given projection (0 id, 1 date, 2 name, 3 size,
     * 4 data), which matches STANDARD_VIDEO_COLUMNS. Unlike readImageQuery, there is no fallback
     * for a missing column.
     */
    private void readVideoQuery(List<MediaItem> output, Cursor cursor, String[] columns, Uri baseUri, int limit) {
        long id;

        Uri mediaUri;
        long dateAdded;
        String displayName;
        int size;
        String dataPath;

        int idCol = cursor.getColumnIndex(columns[0]);
        int dateAddedCol = cursor.getColumnIndex(columns[1]);
        int displayNameCol = cursor.getColumnIndex(columns[2]);
        int sizeCol = cursor.getColumnIndex(columns[3]);
        int dataPathCol = cursor.getColumnIndex(columns[4]);

        int i=0;
        do {
            // i is incremented before the row is read, so it equals the number of rows read. With
            // limit 1 the loop ends after the first row.
            ++i;
            id = cursor.getLong(idCol);
            mediaUri = ContentUris.withAppendedId(baseUri, id);
            dateAdded = cursor.getLong(dateAddedCol);
            displayName = cursor.getString(displayNameCol);
            size = cursor.getInt(sizeCol);
            dataPath = cursor.getString(dataPathCol);

            // Video items are built without an orientation value.
            output.add(new MediaItem(mediaUri, id, dateAdded, displayName, size,
                    dataPath));

        }
        while (cursor.moveToNext() && (limit == 0 || i < limit));
    }

    /**
     * Every type other than TYPE_VIDEO, including TYPE_IMAGE_THUMBNAIL, gets the image projection.
     */
    public String[] getColumns(int mediaType) {
        String[] columns;
        switch(mediaType) {
            case TYPE_VIDEO:
                columns = STANDARD_VIDEO_COLUMNS;
                break;
            default:
                columns = STANDARD_IMAGE_COLUMNS;
        }
        return columns;
    }

    /**
     * Uses the raw matcher code. Only TYPE_VIDEO selects the video projection, the same mapping
     * that getUriType followed by getColumns(int) gives.
     */
    public String[] getColumns(Uri uriToUse) {
        String[] columns;
        int mediaType = mediaUriTypeMatcher.match(uriToUse);
        switch(mediaType) {
            case TYPE_VIDEO:
                columns = STANDARD_VIDEO_COLUMNS;
                break;
            default:
                columns = STANDARD_IMAGE_COLUMNS;
        }
        return columns;
    }


    // Returns the thumbnail collection Uri for the source of the given media Uri,
    // or null if that source has no thumbnail collection.
    protected Uri getThumbnailBaseUri(Uri originalUri) {
        Uri thumbUri = null;
        // The source matcher knows only item URIs with a numeric id, so a collection URI gives -1,
        // which is absent from the table, and the result is null.
        int source = getUriSource(originalUri);
        if( mMediaSourceToThumbnail.containsKey(source) ) {
            thumbUri = mMediaSourceToThumbnail.get(source);
        }
        return thumbUri;
    }

    /**
     * Returns the thumbnail Uri for the specified media item uri.
     *
     * You can identify the kind of thumbnail you want by setting the value of the
     * <code>kind</code> parameter to either <code>MediaStore.Images.Thumbnails.MICRO_KIND</code>
     * or <code>MediaStore.Images.Thumbnails.MINI_KIND</code>.
     *
     * @param context
     * @param originalUri uri of the source media item
     * @param kind use either <code>MICRO_KIND</code> or <code>MINI_KIND</code>
     * @return a <code>Uri</code> pointed to the thumbnail image or <code>null</code> if no image is found.
     */
    public Uri getThumbUri(Context context, Uri originalUri, int kind) {
        // Uses the context parameter, not the instance's context. Example: an image URI ending in
        // "/42" with kind K builds the selection "image_id=42 AND kind=K" against that source's
        // thumbnail collection.
        Uri thumbUri = null;

        Uri thumbCollectionUri = getThumbnailBaseUri(originalUri);
        if( thumbCollectionUri != null ) {
            StringBuilder where = new StringBuilder();
            where.append(MediaStore.Images.Thumbnails.IMAGE_ID)
                    .append("=")
                    .append(originalUri.getLastPathSegment());

            where.append(" AND ");

            where.append(MediaStore.Images.Thumbnails.KIND)
                    .append("=")
                    .append(kind);

            Cursor cur = context.getContentResolver().query(thumbCollectionUri,
                    new String[] { MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID,
                            MediaStore.Images.Thumbnails.KIND },
                    where.toString(), null, null);
            try
            {
                if( cur != null && cur.moveToFirst() )
                {
                    // Only the first matching row is used, even if several thumbnails share the
                    // image id and kind.
                    Long thumbId = cur.getLong(cur.getColumnIndex(MediaStore.Images.Thumbnails._ID));

                    if (logger.isDebugEnabled()) {
                        Long imageId = cur.getLong(cur.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
                        logger.debug(String.format("Using image id (%d), found thumb id (%d)", imageId, thumbId));
                    }

                    // The thumbnail's own URI is its collection URI with the thumbnail row id
                    // appended.
                    thumbUri = Uri.withAppendedPath(thumbCollectionUri, String.valueOf(thumbId));
                }
            }
            finally
            {
                // The finally block closes the cursor even if reading a column throws.
                if( cur != null ) cur.close();
            }
        }

        if( thumbUri == null )
        {
            logger.info("Failed to get thumbnail URI of kind: " + kind);
        }
        else
        {
            logger.info(String.format("Retrieved thumbnail uri (kind: %d) for %s", 
                    kind, thumbUri.toString()));
        }
        return thumbUri;
    }

    /**
     * Returns a SOURCE_* flag for item URIs and UriMatcher.NO_MATCH (-1) for everything else.
     */
    public static int getUriSource(Uri contentUri) {
        return mediaUriSourceMatcher.match(contentUri);
    }

    /**
     * Returns a simpler id for the type of media that the contentUri influences.<br>
     * <br>
     * Currently there are only two possible values: {@link #TYPE_IMAGE}<br> and {@link #TYPE_VIDEO}.
     */
    public static int getUriType(Uri contentUri) {
        // Any code other than TYPE_VIDEO, including an unmatched result, becomes TYPE_IMAGE.
        int type = mediaUriTypeMatcher.match(contentUri);
        int uriType;
        switch( type )
        {
            case TYPE_VIDEO:
                uriType = TYPE_VIDEO;
                break;
            default:
                uriType = TYPE_IMAGE;
        }
        return uriType;
    }

    public static boolean isVideo(Uri contentUri) {
        return getUriType(contentUri) == TYPE_VIDEO;
    }

    /**
     * Builds a provider over all six sources. It returns the newest item across them, or null when
     * none has a readable row.
     */
    public static MediaItem getLastMedia(Context context) {
        MediaItem media = null;
        MediaStoreProvider mediaStoreProvider = new MediaStoreProvider(context, SOURCE_ALL_MEDIA);

        List<MediaItem> medias = mediaStoreProvider.queryMostRecentDesc();
        if( !medias.isEmpty() ) media = medias.get(0);

        return media;
    }

    public static MediaItem getMediaItem(Context context, Uri mediaUri) throws MediaItemNotFoundException {
        MediaItem media = null;

        // With an item URI the query returns that single row. With a collection URI the first row
        // in cursor order is returned.
        MediaStoreProvider mediaStoreProvider = new MediaStoreProvider(context, mediaUri);

        List<MediaItem> medias = mediaStoreProvider.queryAll();
        if( !medias.isEmpty() ) media = medias.get(0);

        // Thrown when the cursor is null, empty, or yields no valid item.
        if( media == null )
            throw new MediaItemNotFoundException(mediaUri);

        return media;
    }

    public MediaItem queryItem() throws MediaItemNotFoundException {
        MediaItem item = null;

        // Takes the first item in urlList order, unsorted, across all of this provider's URIs.
        List<MediaItem> items = queryAll();
        if( items.size() > 0 ) item = items.get(0);

        if( item == null )
            throw new MediaItemNotFoundException(urlList.get(0));

        return item;
    }

    /**
     * Adapts ContentObserver change callbacks to MediaContentObserver.newMediaAvailable, dropping
     * the selfChange flag.
     */
    protected class MediaObserver extends ContentObserver
    {
        protected MediaContentObserver observer;

        protected MediaObserver(MediaContentObserver observer)
        {
            // Handler() binds to the Looper of the constructing thread, so onChange is delivered
            // there. Constructing on a thread without a Looper throws.
            super(new Handler());
            this.observer = observer;
        }

        @Override
        public void onChange(boolean selfChange)
        {
            observer.newMediaAvailable();
        }

    }
}
