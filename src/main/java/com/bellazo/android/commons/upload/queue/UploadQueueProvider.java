package com.bellazo.android.commons.upload.queue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.bellazo.android.commons.upload.UploadStatus;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadQueueProvider extends ContentProvider {
    private static final Logger logger = LoggerFactory.getLogger(UploadQueueProvider.class);

    /*
     * Constants used by the Uri matcher to choose an action based on the pattern
     * of the incoming URI
     */
    private static final int QUEUE = 1;

    /**
     * QUEUE matches the whole table and QUEUE_ID matches one row; they are the values
     * UriMatcher.match returns in query, insert, update, delete and getType.
     */
    private static final int QUEUE_ID = 2;

    /**
     * These statics are shared by every instance in the process. They are filled once in onCreate,
     * and the QueuedUploads getters return null until then.
     */
    private static UriMatcher uriMatcher;

    private static HashMap<String, String> projectionMap;

    /**
     * The authority is used by the UploadQueueProvider.
     */
    private static String authority;

    /**
     * The content URI is used by the UploadQueueProvider.
     */
    private static Uri contentUri;

    private static final String DATABASE_NAME = "pb_upload.db";

    /**
     * Raising this number makes onUpgrade drop the queue table, losing every queued row.
     */
    private static final int DATABASE_VERSION = 14;

    private static final String QUEUE_TABLE_NAME = "queue";

    /**
     * This class is used to create and upgrade the database as well as closing the database when
     * all access to the provider is no longer needed.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (logger.isInfoEnabled()) {
                logger.info("Creating upload queue db");
            }
            // _ID is declared INTEGER PRIMARY KEY, so it aliases SQLite's rowid and the id
            // returned by insert equals _ID. CREATED_DATE and MODIFIED_DATE hold
            // System.currentTimeMillis() values.
            String statement = "CREATE TABLE " + QUEUE_TABLE_NAME + " (" + QueuedUploads._ID
                    + " INTEGER PRIMARY KEY," + QueuedUploads.MEDIA_URI + " TEXT,"
                    + QueuedUploads.PB_URL + " TEXT," + QueuedUploads.TITLE + " TEXT,"
                    + QueuedUploads.DESCRIPTION + " TEXT," + QueuedUploads.GPS_TIME + " INTEGER,"
                    + QueuedUploads.ACCURACY + " REAL," + QueuedUploads.ALTITUDE + " INTEGER,"
                    + QueuedUploads.LONGITUDE + " INTEGER," + QueuedUploads.LATITUDE + " INTEGER,"
                    + QueuedUploads.FILENAME + " TEXT," + QueuedUploads.FILESIZE + " INTEGER,"
                    + QueuedUploads.USERNAME + " TEXT," + QueuedUploads.ALBUM_PATH + " TEXT,"
                    + QueuedUploads.UPLOAD_STATUS + " TEXT," + QueuedUploads.UPLOAD_ID + " TEXT,"
                    + QueuedUploads.BYTES_SENT + " INTEGER," + QueuedUploads.CREATED_DATE
                    + " INTEGER," + QueuedUploads.MODIFIED_DATE + " INTEGER" + ");";
            db.execSQL(statement);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (logger.isWarnEnabled()) {
                logger.warn("Upgrading database from version " + oldVersion + " to " + newVersion
                        + ", which will destroy all old data");
            }

            // upgrade by destroying and recreating the table
            db.execSQL("DROP TABLE IF EXISTS " + QUEUE_TABLE_NAME);
            // The schema is rebuilt from scratch here, so there is no per-version migration path.
            onCreate(db);
        }
    }

    /**
     * The database helper variable is used to open the database when it is needed and closed when
     * not needed.
     */
    private DatabaseHelper dbHelper;

    /**
     * Called when the provider is first created. Sets up the database helper and, on first use,
     * the shared authority, content URI, URI matcher and projection map.
     * 
     * @return Returns true if the provider was successfully loaded, false otherwise
     */
    public boolean onCreate() {

        dbHelper = new DatabaseHelper(getContext());

        synchronized (this) {
            if (authority == null) {
                authority = getContext().getPackageName() + ".authority.Queue";
            }
            if (contentUri == null) {
                contentUri = Uri.parse("content://" + authority + "/queue");
            }

            // This must run after authority is assigned, because getAuthority() reads that static
            // field.
            if (uriMatcher == null) {
                uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
                uriMatcher.addURI(QueuedUploads.getAuthority(), QUEUE_TABLE_NAME, QUEUE);
                // "#" matches only a numeric segment, so the second path segment of a QUEUE_ID
                // match is always digits.
                uriMatcher.addURI(QueuedUploads.getAuthority(), QUEUE_TABLE_NAME + "/#", QUEUE_ID);
            }

            // Maps each exposed column to itself. SQLiteQueryBuilder rejects a requested column
            // that has no entry here.
            if (projectionMap == null) {
                projectionMap = new HashMap<String, String>();
                projectionMap.put(QueuedUploads._ID, QueuedUploads._ID);
                projectionMap.put(QueuedUploads.UPLOAD_ID, QueuedUploads.UPLOAD_ID);
                projectionMap.put(QueuedUploads.MEDIA_URI, QueuedUploads.MEDIA_URI);
                projectionMap.put(QueuedUploads.PB_URL, QueuedUploads.PB_URL);
                projectionMap.put(QueuedUploads.TITLE, QueuedUploads.TITLE);
                projectionMap.put(QueuedUploads.DESCRIPTION, QueuedUploads.DESCRIPTION);
                projectionMap.put(QueuedUploads.GPS_TIME, QueuedUploads.GPS_TIME);
                projectionMap.put(QueuedUploads.ACCURACY, QueuedUploads.ACCURACY);
                projectionMap.put(QueuedUploads.ALTITUDE, QueuedUploads.ALTITUDE);
                projectionMap.put(QueuedUploads.LONGITUDE, QueuedUploads.LONGITUDE);
                projectionMap.put(QueuedUploads.LATITUDE, QueuedUploads.LATITUDE);
                projectionMap.put(QueuedUploads.FILENAME, QueuedUploads.FILENAME);
                projectionMap.put(QueuedUploads.FILESIZE, QueuedUploads.FILESIZE);
                projectionMap.put(QueuedUploads.USERNAME, QueuedUploads.USERNAME);
                projectionMap.put(QueuedUploads.ALBUM_PATH, QueuedUploads.ALBUM_PATH);
                projectionMap.put(QueuedUploads.UPLOAD_STATUS, QueuedUploads.UPLOAD_STATUS);
                projectionMap.put(QueuedUploads.UPLOAD_ID, QueuedUploads.UPLOAD_ID);
                projectionMap.put(QueuedUploads.BYTES_SENT, QueuedUploads.BYTES_SENT);
                projectionMap.put(QueuedUploads.CREATED_DATE, QueuedUploads.CREATED_DATE);
                projectionMap.put(QueuedUploads.MODIFIED_DATE, QueuedUploads.MODIFIED_DATE);
                projectionMap.put(BaseColumns._COUNT, BaseColumns._COUNT);
            }
        }

        return true;
    }

    /**
     * Close the database held by the DatabaseHelper instance.
     * 
     * @see DatabaseHelper
     */
    public void close() {
        // A later call to getReadableDatabase or getWritableDatabase on the helper opens the
        // database again.
        dbHelper.close();
    }

    /**
     * Retrieve an item by id.
     * 
     * @param id the ID of the item to be retrieved.
     * @param projection an array of column names you want returned.
     * @return Returns a Cursor with the query results.
     */
    public Cursor query(long id, String[] projection) {
        // Unlike query(Uri, ...), this skips the projection map, sets no notification URI and
        // always applies DEFAULT_SORT_ORDER.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        qb.setTables(QUEUE_TABLE_NAME);

        // Always use the default sort order
        String orderBy = QueuedUploads.DEFAULT_SORT_ORDER;
        Cursor cursor = qb.query(db, projection, QueuedUploads._ID + "=" + id, null, null, null,
                orderBy);

        return cursor;
    }

    /**
     * Queries the queue table, either all rows or the single row identified by the Uri.
     * 
     * @param uri receives the Uris passed to the query method.
     * @param projection determines which columns are returned in the Cursor.
     * @param selection selects which rows are used.
     * @param selectionArgs values to be used with selection.
     * @param sortOrder determines the order of the returned Cursor.
     * @return a Cursor with the query results.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(QUEUE_TABLE_NAME);

        // Restricts returned columns to the keys of projectionMap.
        qb.setProjectionMap(projectionMap);

        // Implement the appropriate query using the URI passed,
        // appending a where clause if the URI pattern is for a single row.
        switch (uriMatcher.match(uri)) {
            case QUEUE:
                break;
            case QUEUE_ID:
                // appendWhere is ANDed with the caller's selection, so a selection can only narrow
                // the single-row result.
                qb.appendWhere(QueuedUploads._ID + "=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // When sortOrder is null no default order is applied, so row order is whatever SQLite
        // returns.
        Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder,
                null);

        // Observers of this URI are told about later changes through notifyChange in insert,
        // update and delete.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * This method is required in order to delete the rows corresponding to id in the UriMatcher.
     * 
     * @param uri receives the Uris passed to the delete method.
     * @param where determines the rows to be deleted.
     * @param whereArgs values for the where clause.
     * @return the number of rows deleted.
     * @throws IllegalArgumentException If the Uri cannot be delete because it's unknown.
     */
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case QUEUE:
                count = db.delete(QUEUE_TABLE_NAME, where, whereArgs);
                break;

            case QUEUE_ID:
                String uploadId = uri.getPathSegments().get(1);
                // The caller's where is wrapped in parentheses so an OR inside it cannot widen the
                // match beyond this _ID.
                count = db.delete(QUEUE_TABLE_NAME, QueuedUploads._ID + "=" + uploadId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified only if a row was actually removed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    /**
     * This method is required in order to query the supported types.
     * 
     * @param uri the Uri passed to the query method.
     * @return QueuedUploads#CONTENT_TYPE for all rows or QueuedUploads#CONTENT_ITEM_TYPE for a
     *         single row.
     */
    public String getType(Uri uri) {
        String type = null;
        // Any unmatched URI throws instead of returning null.
        switch (uriMatcher.match(uri)) {
            case QUEUE:
                type = QueuedUploads.CONTENT_TYPE;
                break;

            case QUEUE_ID:
                type = QueuedUploads.CONTENT_ITEM_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return type;
    }

    /**
     * This method is required in order to insert a new entry into the provider.
     * 
     * @param uri receives the Uris passed to the insert method.
     * @param initialValues contains the initial ContentValues new row.
     * @return Uri the content Uri of the new row.
     * @throws IllegalArgumentException If the Uri cannot be inserted because it's unknown.
     * @throws IllegalArgumentException If the initialValues is null.
     * @throws IllegalArgumentException If FILENAME, FILESIZE, USERNAME, ALBUM_PATH or MEDIA_URI
     *         is missing.
     */
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Validate the requested Uri
        if (uriMatcher.match(uri) != QUEUE) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The timestamps below are added to the caller's ContentValues before validation, so the
        // object is modified even when a required key turns out to be missing.
        if (initialValues == null) {
            throw new IllegalArgumentException("Null Content");
        }

        // Make sure that the fields are all set
        Long now = System.currentTimeMillis();

        if (!initialValues.containsKey(QueuedUploads.CREATED_DATE)) {
            initialValues.put(QueuedUploads.CREATED_DATE, now);
        }

        if (!initialValues.containsKey(QueuedUploads.MODIFIED_DATE)) {
            initialValues.put(QueuedUploads.MODIFIED_DATE, now);
        }

        // These checks test only that each key is present. A key mapped to null passes.
        if (initialValues.containsKey(QueuedUploads.FILENAME) == false) {
            throw new IllegalArgumentException("FILENAME Must be set");
        }

        if (initialValues.containsKey(QueuedUploads.FILESIZE) == false) {
            throw new IllegalArgumentException("FILESIZE Must be set");
        }

        if (initialValues.containsKey(QueuedUploads.USERNAME) == false) {
            throw new IllegalArgumentException("USERNAME Must be set");
        }

        if (initialValues.containsKey(QueuedUploads.ALBUM_PATH) == false) {
            throw new IllegalArgumentException("ALBUM_PATH Must be set");
        }

        if (initialValues.containsKey(QueuedUploads.MEDIA_URI) == false) {
            throw new IllegalArgumentException("MEDIA_URI must be set");
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // MEDIA_URI serves as the null-column hack, which comes into play only for empty values.
        // Because MEDIA_URI is required above, that case cannot reach this call.
        long rowId = db.insert(QUEUE_TABLE_NAME, QueuedUploads.MEDIA_URI, initialValues);
        Uri newUri = null;
        // SQLiteDatabase.insert returns -1 on failure, which is turned into an SQLException
        // instead of a null Uri.
        if (rowId > 0) {
            newUri = ContentUris.withAppendedId(QueuedUploads.getContentUri(), rowId);
            getContext().getContentResolver().notifyChange(newUri, null);
        } else {
            throw new SQLException("Failed to insert row into " + uri);
        }

        return newUri;
    }

    /**
     * This method is required in order to update an entry in the provider.
     * 
     * @param uri receives the Uris passed to the update method.
     * @param values contains the ContentValues for the updates.
     * @param where determines the rows to be updated.
     * @param whereArgs values for the where clause.
     * @return the number of rows updated.
     * @throws IllegalArgumentException If the Uri cannot be updated because it's unknown.
     */
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // set the new modified date
        if (values.containsKey(QueuedUploads.MODIFIED_DATE) == false) {
            // Runs before the URI is matched, so an unknown URI still has MODIFIED_DATE added to
            // values before the exception.
            values.put(QueuedUploads.MODIFIED_DATE, System.currentTimeMillis());
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count = 0;

        switch (uriMatcher.match(uri)) {
            case QUEUE:
                count = db.update(QUEUE_TABLE_NAME, values, where, whereArgs);
                break;

            case QUEUE_ID:
                String uploadId = uri.getPathSegments().get(1);
                count = db.update(QUEUE_TABLE_NAME, values, QueuedUploads._ID + "=" + uploadId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Unlike delete, this notifies observers even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Column names and MIME types for the queue table, plus access to the authority and content
     * URI once the provider has created them.
     */
    public static final class QueuedUploads implements BaseColumns {
        /**
         * No public constructor since this is a utility class
         */
        private QueuedUploads() {

        }

        /**
         * Returns null until UploadQueueProvider.onCreate has run in this process.
         */
        public static String getAuthority() {
            return authority;
        }

        public static Uri getContentUri() {
            return contentUri;
        }

        /**
         * The MIME type of the content URI providing a directory of queued uploads.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.photobucket.queue";

        /**
         * The MIME type of the content URI providing a single queued upload.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.photobucket.queue";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "case " + QueuedUploads.UPLOAD_STATUS + " when '"
                + UploadStatus.UPLOADING + "' then 1 when '" + UploadStatus.PENDING
                + "' then 2 when '" + UploadStatus.RETRYING + "' then 3 when '"
                + UploadStatus.FAILED + "' then 4 else 5 end, " + QueuedUploads.CREATED_DATE + " ASC";

        /**
         * The file uri that needs to be uploaded
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String MEDIA_URI = "media_uri";

        /**
         * The photobucket album url where the media should be uploaded
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String PB_URL = "pb_url";

        /**
         * The title of the uploaded media
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String TITLE = "title";

        /**
         * The description of the uploaded media
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String DESCRIPTION = "description";

        /**
         * The time the gps cord was taken
         * <P>
         * Type: INTEGER (long from System.curentTimeMillis())
         * </P>
         */
        public static final String GPS_TIME = "gps_time";

        /**
         * The accuracy of the gps coordinates
         * <P>
         * Type: REAL
         * </P>
         */
        public static final String ACCURACY = "accuracy";

        /**
         * The altitude of the gps cords
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String ALTITUDE = "altitude";

        /**
         * The longitude of the gps cords
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String LONGITUDE = "longitude";

        /**
         * The latitude of the gps cords
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String LATITUDE = "latitude";

        /**
         * The filename we are uploading
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String FILENAME = "filename";

        /**
         * The size of the file we are uploading
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String FILESIZE = "filesize";

        /**
         * The username we are uploading for
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String USERNAME = "username";

        /**
         * The album path
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String ALBUM_PATH = "album_path";

        /**
         * The upload status
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String UPLOAD_STATUS = "upload_status";

        /**
         * The pb media id of the uploaded item
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String UPLOAD_ID = "upload_id";

        /**
         * The number of bytes sent
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String BYTES_SENT = "bytes_sent";

        /**
         * The date the row was created
         * <P>
         * Type: INTEGER (long from System.curentTimeMillis())
         * </P>
         */
        public static final String CREATED_DATE = "created";

        /**
         * The date the row was modified
         * <P>
         * Type: INTEGER (long from System.curentTimeMillis())
         * </P>
         */
        public static final String MODIFIED_DATE = "modified";
    }
}
