/*
 * Stores custom sets in SQLite and rebuilds SetRecord objects from a join of its two tables. Each
 * set gets one custom_set row, and each of its component effects gets one custom_set_component
 * row. Each public data method opens the database itself and closes it in finally, except getOne,
 * which closes it only if it opened it. Writes run inside a transaction that commits only after
 * setTransactionSuccessful, so a thrown SQLException rolls back every row of that call. Reads pass
 * joined rows through makeRecord, which groups consecutive rows of one set into a single record,
 * so the queries must return each set's rows together.
 */
package com.bellazo.android.snapbucket.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.bellazo.android.snapbucket.supplier.EffectCategory;
import com.bellazo.android.snapbucket.supplier.EffectId;
import com.bellazo.android.snapbucket.supplier.SetId;
import com.bellazo.android.snapbucket.supplier.SetRecord;
import com.bellazo.android.snapbucket.supplier.factory.SetEffectCreator;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom sets are persisted and stored in two database tables:  CUSTOM_SET and
 * CUSTOM_SET_COMPONENT.
 */
public class CustomSetDBAdapter {

    private static final Logger logger = LoggerFactory.getLogger(CustomSetDBAdapter.class);

    private static String DATABASE_NAME = "custom_sets.db";

    /**
     * Raising this makes DatabaseHelper.onUpgrade drop and recreate both tables, which discards
     * every stored set.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The column numbers in the trailing comments are the indexes makeRecord reads. Ordering by
     * set id keeps each set's rows adjacent, and ordering by component id keeps components in
     * insert order. Because of the INNER JOIN, a set with no component rows is not returned at
     * all.
     */
    private static final String QUERY_ALL =
            "SELECT " +
                    "s._id, " +         // 0
                    "s.uuid, " +        // 1
                    "s.name, " +        // 2
                    "s.thumbnail, " +   // 3
                    "cs.uuid, " +       // 4
                    "cs.effect_category " +   // 5
                    "FROM custom_set s " +
                    "INNER JOIN custom_set_component cs ON cs.set_id = s._id " +
                    "ORDER BY s._id, cs._id;";

    /**
     * Same columns as QUERY_ALL for a single set, with ? bound to the set's row id. It yields no
     * rows for an unknown id or for a set without components.
     */
    private static final String QUERY_ONE =
            "SELECT " +
                    "s._id, " +         // 0
                    "s.uuid, " +        // 1
                    "s.name, " +        // 2
                    "s.thumbnail, " +   // 3
                    "cs.uuid, " +       // 4
                    "cs.effect_category " +   // 5
                    "FROM custom_set s " +
                    "INNER JOIN custom_set_component cs ON cs.set_id = s._id " +
                    "WHERE s._id = ? " +
                    "ORDER BY cs._id;";

    private DatabaseHelper dbHelper;

    /**
     * Null while closed. open() sets it and close() clears it, and the data methods rely on it
     * having been set before they touch it.
     */
    private SQLiteDatabase db;

    ////

    public CustomSetDBAdapter(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Reuses a handle that is already open instead of opening a second one, and returns this so
     * calls can be chained.
     */
    public CustomSetDBAdapter open() throws SQLException {
        if (db == null) {
            db = dbHelper.getWritableDatabase();
        }
        return this;
    }

    /**
     * Calling this when already closed just leaves db null.
     */
    public void close() {
        if (db != null) {
            db.close();
        }
        db = null;
    }

    /**
     * getOne uses this to tell whether it is running inside another method's open transaction.
     */
    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    public Set<SetRecord> getAll() {

        if (logger.isDebugEnabled()) {
            logger.debug("Loading all SetRecords.");
        }

        // LinkedHashSet keeps records in the query's set id order.
        Set<SetRecord> result = new LinkedHashSet<SetRecord>();

        Cursor c = null;

        try {

            open();

            c = db.rawQuery(QUERY_ALL, null);

            if (c != null && c.moveToFirst()) {
                // r carries the previous row's record so makeRecord can append to it. add is
                // called once per row, so a set with three components is passed to add three times
                // in a row.
                SetRecord r = null;
                do {
                    r = makeRecord(c, r);
                    result.add(r);
                } while (c.moveToNext());
            }
        } catch (SQLException e) {
            logger.error("Failed to load all SetRecords.", e);
            // Rethrown after logging; the finally block still closes the cursor and the database.
            throw e;
        } finally {

            if (c != null) {
                c.close();
            }

            close();
        }

        return result;
    }

    public SetRecord getOne(long setId) {

        if (logger.isDebugEnabled()) {
            logger.debug("Loading SetRecord: id=" + setId);
        }

        // Stays null when the query yields no rows.
        SetRecord result = null;

        Cursor c = null;

        // Don't close database during transaction.
        boolean dbInUse = isOpen();

        try {

            // Example: update() opens the database and begins a transaction, then calls this
            // method. isOpen() is true, so the handle is neither reopened here nor closed in
            // finally, and the transaction survives.
            if (!dbInUse) {
                open();
            }

            c = db.rawQuery(QUERY_ONE, new String[]{String.valueOf(setId)});

            if (c != null && c.moveToFirst()) {
                // Every row belongs to the same set, so makeRecord creates the record on the first
                // row and only appends components after that.
                SetRecord r = result;
                do {
                    r = makeRecord(c, r);
                    result = r;
                } while (c.moveToNext());
            }

        } catch (SQLException e) {
            logger.error("Failed to load SetRecord: id=" + setId, e);
            throw e;
        } finally {

            if (c != null) {
                c.close();
            }

            if (!dbInUse) {
                close();
            }
        }

        return result;
    }

    public void insert(SetRecord r) throws SQLException {

        if (logger.isDebugEnabled()) {
            logger.debug("Inserting new SetRecord: " +
                    "name=" + r.getName() +
                    ", components=" + r.getSetId().getSetComponents()
            );
        }

        try {

            open();

            // All inserts share one transaction. If setTransactionSuccessful below is not reached,
            // endTransaction rolls every row back.
            db.beginTransaction();

            // Insert SetId.

            SetId setId = (SetId) r.getId();
            // Returns the new row id from SQLiteDatabase.insert, which becomes the set_id of each
            // component row.
            long customSetId = insertSet(setId.getUuid(), setId.getName(), r.getThumbnailUri());

            // Insert child EffectIds.

            List<EffectId> components = setId.getSetComponents();
            for (EffectId component : components) {
                // Components are inserted in list order, so their autoincrement ids keep that
                // order when the queries sort by cs._id.
                insertSetComponent(component.getUuid(), component.getEffectCategory(), customSetId);
            }

            // Update record metadata.

            r.getSetId().setDatabaseId(customSetId);
            // The caller's record was given the generated id just above; delete and update use
            // that id in their WHERE clauses.
            logger.debug("New SetRecord id=" + customSetId);

            db.setTransactionSuccessful();

        } catch (SQLException e) {
            logger.error("Failed to insert SetRecord.", e);
            throw e;
        } finally {
            // Runs even after an exception, and without a preceding setTransactionSuccessful it
            // rolls back.
            db.endTransaction();
            close();
        }
    }

    public void delete(SetRecord r) throws SQLException {

        if (logger.isDebugEnabled()) {
            logger.debug("Deleting SetRecord: " +
                    "id=" + r.getDatabaseId() +
                    ", name=" + r.getName() +
                    ", components=" + r.getSetId().getSetComponents());
        }

        try {

            open();

            // Component rows go first because they reference custom_set._id. Both deletes share
            // one transaction, so a failure leaves the set and its components in place.
            db.beginTransaction();

            // Delete SetComponents first.

            db.delete(TableSetComponent.NAME, TableSetComponent.COL_SET_ID + "=" + r.getDatabaseId(), null);

            // Then Delete Set.

            db.delete(TableSet.NAME, TableSet.COL_ID + "=" + r.getDatabaseId(), null);

            db.setTransactionSuccessful();

        } catch (SQLException e) {
            logger.error("Failed to insert SetRecord.", e);
            throw e;
        } finally {
            db.endTransaction();
            close();
        }
    }

    /**
     * Renames only the set row and leaves its components unchanged. Returns the reloaded record,
     * or null when no row had that id.
     */
    public SetRecord update(SetId setId, String name) throws SQLException {

        if (logger.isDebugEnabled()) {
            logger.debug("Updating SetRecord: " +
                    "id=" + setId.getDatabaseId() +
                    ", oldName=" + setId.getName() +
                    ", newName=" + name);
        }

        SetRecord result = null;

        try {

            open();

            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(TableSet.COL_NAME, name);

            final int updated = db.update(TableSet.NAME, values,
                    TableSet.COL_ID + "=" + setId.getDatabaseId(),
                    null);

            if (updated > 0) {
                logger.debug("Successfully updated SetRecord: id=" + setId.getDatabaseId());
                // Reads inside the open transaction, so it sees the new name before commit; getOne
                // leaves the database open because isOpen() is true here.
                result = getOne(setId.getDatabaseId());
            }

            db.setTransactionSuccessful();

        } catch (SQLException e) {
            logger.error("Failed to insert SetRecord.", e);
            throw e;
        } finally {
            db.endTransaction();
            close();
        }

        return result;
    }

    /**
     * db must already be open. thumbnailUri must be non-null because toString is called on it.
     */
    protected long insertSet(String uuid, String name, Uri thumbnailUri) {

        logger.debug("Inserting set: name=" + name + ", thumbnailUri=" + thumbnailUri);

        ContentValues values = new ContentValues();
        values.put(TableSet.COL_UUID, uuid);
        values.put(TableSet.COL_NAME, name);
        values.put(TableSet.COL_THUMBNAIL, thumbnailUri.toString());

        return db.insert(TableSet.NAME, null, values);
    }

    protected long insertSetComponent(String uuid, EffectCategory category, long setId) {

        logger.debug("Inserting set component: uuid=" + uuid + ", effectCategory=" + category + ", setId=" + setId);

        ContentValues values = new ContentValues();
        values.put(TableSetComponent.COL_SET_ID, setId);
        values.put(TableSetComponent.COL_UUID, uuid);
        // Read back in makeRecord with EffectCategory.valueOf.
        values.put(TableSetComponent.COL_EFFECT_CATEGORY, category.toString());

        return db.insert(TableSetComponent.NAME, null, values);
    }

    /**
     * Example: rows (set 1, comp A), (1, B), (2, C) produce a new record for set 1 holding A, then
     * the same record gaining B, then a new record for set 2 holding C.
     */
    protected SetRecord makeRecord(Cursor c, SetRecord r) {

        // Create set.

        long setDatabaseId = c.getInt(0);

        // A new record starts on the first row, or whenever the set id differs from the previous
        // row's.
        if (r == null || r.getDatabaseId() != setDatabaseId) {

            String setUuid = c.getString(1);
            String setName = c.getString(2);

            SetId setId = new SetId(setUuid, setDatabaseId, setName);

            Uri thumbnailUri = Uri.parse(c.getString(3));

            r = new SetRecord(setId, new SetEffectCreator(setId), thumbnailUri);
        }

        // Create set component.

        String setComponentUuid = c.getString(4);
        // valueOf throws IllegalArgumentException if the stored text matches no constant.
        EffectCategory category = EffectCategory.valueOf(c.getString(5));

        EffectId setComponentId = new EffectId(setComponentUuid, category);

        r.getSetId().putSetComponent(setComponentId);

        return r;
    }

    ////

    static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            logger.debug("onCreate");

            TableSet.create(db);
            TableSetComponent.create(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            logger.debug("onUpgrade");

            // Components are dropped before sets because they reference custom_set. All stored
            // data is lost, and onCreate rebuilds empty tables.
            db.execSQL("DROP TABLE IF EXISTS " + TableSetComponent.NAME);
            db.execSQL("DROP TABLE IF EXISTS " + TableSet.NAME);
            onCreate(db);
        }
    }

    ////

    public static class TableSet {

        public static final String NAME = "custom_set";

        public static final String COL_ID = "_id";
        public static final String COL_UUID = "uuid";
        public static final String COL_NAME = "name";
        public static final String COL_THUMBNAIL = "thumbnail";

        public static void create(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + NAME + " (" +
                    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COL_UUID + " TEXT," +
                    COL_NAME + " TEXT," +
                    COL_THUMBNAIL + " TEXT" +
                    ");");
        }
    }

    public static class TableSetComponent {

        public static final String NAME = "custom_set_component";

        public static final String COL_ID = "_id";
        /**
         * References custom_set._id, which is why delete removes these rows before the set row.
         */
        public static final String COL_SET_ID = "set_id"; // foreign key
        public static final String COL_UUID = "uuid";
        public static final String COL_EFFECT_CATEGORY = "effect_category";

        public static void create(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + NAME + " (" +
                    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COL_UUID + " TEXT," +
                    COL_EFFECT_CATEGORY + " TEXT, " +
                    COL_SET_ID + " INTEGER REFERENCES " + TableSet.NAME + " (" + TableSet.COL_ID + ")" +
                    ");");
        }
    }
}
