/*
 * Opens snaps.db through ORMLite and hands out cached DAOs for the Snap, Tag and RewardTracking
 * entities. A fresh install creates all three tables directly at the current schema version. An
 * existing database is brought forward one version at a time by onUpgrade, which calls the
 * matching upgradeToVersionN step. Each DAO getter builds its DAO on first use and returns the
 * same instance afterwards.
 */
package com.bellazo.android.snapbucket.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.bellazo.android.snapbucket.gaming.RewardManager;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapsDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final Logger logger = LoggerFactory.getLogger(SnapsDatabaseHelper.class);

    private static final String DATABASE_NAME = "snaps.db";

    /**
     * Raising this needs a new case in onUpgrade, because the loop does nothing for versions it
     * has no case for.
     */
    private static final int DATABASE_VERSION = 3;

    private Dao<Snap, Integer> snapDao = null;
    private Dao<Tag, Integer> tagDao = null;
    private Dao<RewardTracking, Integer> rewardTrackingDao = null;

    ////

    public SnapsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        if (logger.isDebugEnabled()) {
            logger.debug("onCreate");
        }
        try {
            TableUtils.createTable(connectionSource, Snap.class);
            TableUtils.createTable(connectionSource, Tag.class);
            TableUtils.createTable(connectionSource, RewardTracking.class);

            // Marks the new database as already at DATABASE_VERSION, so none of the upgrade steps
            // run on it.
            db.setVersion(DATABASE_VERSION);
        } catch (SQLException e) {
            // A failure here is logged and rethrown.
            if (logger.isErrorEnabled()) {
                logger.error("Failed to create database tables.", e);
            }
            // Wrapped because onCreate cannot throw the checked SQLException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        if (logger.isDebugEnabled()) {
            logger.debug("onUpgrade");
        }

        // Runs one step per version in order. Going from 1 to 3 runs upgradeToVersion2 and then
        // upgradeToVersion3. A step that fails is logged and rethrown, which stops the upgrade.
        for (int i = oldVersion; i < newVersion; i++) {
            logger.debug("Upgrading form snaps database version " + i);

            try {
                // Versions without a case do nothing here but are still logged as upgraded.
                switch (i) {
                    case 1:
                        upgradeToVersion2(db, connectionSource);
                        break;
                    case 2:
                        upgradeToVersion3(db, connectionSource);
                        break;
                }
            } catch (SQLException e) {
                logger.error(String.format("Failed to upgrade snaps database from version %1$s to %2$s", i, i + 1), e);
                throw new RuntimeException(e);
            }

            logger.info("Successfully upgraded snaps database to version" + (i + 1));
        }
    }

    @Override
    public void close() {
        super.close();
        snapDao = null;
    }

    ////

    public Dao<Snap, Integer> getSnapDao() throws SQLException {

        // Built on first call and cached. close() clears this cached DAO, so a later call builds a
        // new one.
        if (snapDao == null) {
            snapDao = getDao(Snap.class);
        }

        return snapDao;
    }

    public Dao<Tag, Integer> getTagDao() throws SQLException {
        if (tagDao == null) {
            tagDao = getDao(Tag.class);
        }
        return tagDao;
    }

    public Dao<RewardTracking, Integer> getRewardTrackingDao() throws SQLException {
        if (rewardTrackingDao == null) {
            rewardTrackingDao = getDao(RewardTracking.class);
        }
        return rewardTrackingDao;
    }

    ////

    protected void upgradeToVersion2(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {

        // Create default reward tracking table.

        try {
            // Any failure is logged and ignored, and the step continues as if the table exists.
            TableUtils.createTable(connectionSource, RewardTracking.class);
        } catch (Exception e) {
            logger.warn(String.format("Failed to create %1$s table. Presuming it already exists: %2$s", RewardTracking.TABLE, e.getMessage()));
        }

        // Runs only after the reward tracking table has been created or found.
        RewardManager.INSTANCE.upgradeToDBVersion2();

        // ADD NEW USERNAME COLUMN

        db.execSQL("ALTER TABLE '" + Snap.TABLE + "' ADD COLUMN " + Snap.COL_USERNAME + " TEXT");
        // Existing snaps get NULL usernames, and the new index is named snap_username_idx.
        db.execSQL("CREATE INDEX " + Snap.TABLE + "_" + Snap.COL_USERNAME + "_idx ON " + Snap.TABLE + " (" + Snap.COL_USERNAME + ")");

        // ADD NEW TYPE_NAME COLUMN

        // 1. Rename tag table.
        db.execSQL("ALTER TABLE 'tag' RENAME TO 'tag_old'");

        // 2. Drop index on old.
        db.execSQL("DROP INDEX tag_name_idx");

        // 3. Create new table.
        try {
            // SQLite keeps an index's name when its table is renamed, so tag_name_idx was dropped
            // from tag_old above before this new tag table is created. Unlike the reward table
            // step, a failure here is rethrown and stops the upgrade.
            TableUtils.createTable(connectionSource, Tag.class);
        } catch (SQLException e) {
            logger.warn(String.format("Failed to create %1$s table. Presuming it already exists: %2$s", "tag", e.getMessage()));
            throw e;
        }

        // 4. Copy data from old to new table.
        db.execSQL("INSERT INTO 'tag' (" +
                "_id, " +
                "applies_to, " +
                "applied_to, " +
                "snap_id, " +
                "type_name, " +
                "tag_data, " +
                "tag_text, " +
                "tag_url, " +
                "tagged, " +
                "created, " +
                "modified" +
                ") SELECT " +
                "_id, " +
                "applies_to, " +
                "applied_to, " +
                "snap_id, " +
                "NULL, " +
                "name, " +
                "tag_text, " +
                "tag_url, " +
                "tagged, " +
                "created, " +
                "modified" +
                " FROM 'tag_old'");

        // DROP OLD TABLE

        db.execSQL("DROP TABLE 'tag_old'");

        // APPLY TYPE_NAME TO LEGACY TAGS

        db.execSQL("UPDATE tag SET " +
                "type_name = 'SNAPBUCKET', " +
                "tag_data = NULL WHERE " +
                "tag_data = 'snapbucket'");

        // Example: an old row whose name was 'where' was copied into tag_data as 'where' and
        // becomes type_name WHERE with tag_data NULL. A row with any other name keeps it in
        // tag_data and gets SNAPBUCKET_UUID from the default step below, which runs last so it
        // only touches rows that still have no type.
        db.execSQL("UPDATE tag SET " +
                "type_name = 'WHERE', " +
                "tag_data = NULL WHERE " +
                "tag_data = 'where'");

        // DEFAULT WHERE TYPE_NAME IS NULL

        db.execSQL("UPDATE tag SET " +
                "type_name = 'SNAPBUCKET_UUID' " +
                "WHERE " +
                "type_name IS NULL");
    }

    protected void upgradeToVersion3(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
        // Existing snaps get NULL promo ids; new databases get the column from the Snap entity in
        // onCreate.
        db.execSQL("ALTER TABLE '" + Snap.TABLE + "' ADD COLUMN " + Snap.COL_PROMO_ID + " TEXT");
    }
}
