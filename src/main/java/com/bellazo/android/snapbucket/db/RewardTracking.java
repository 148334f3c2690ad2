/*
 * ORMLite entity for the reward_tracking table, holding a generated id, an indexed reward id and
 * three timestamps.
 */
package com.bellazo.android.snapbucket.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = RewardTracking.TABLE)
public class RewardTracking {

    public static final String TABLE = "reward_tracking";

    public static final String COL_ID = "_id";

    public static final String COL_REWARD_ID = "reward_id";
    public static final String COL_UNLOCKED = "unlocked";
    public static final String COL_CREATED = "created";
    public static final String COL_MODIFIED = "modified";

    ////

    @DatabaseField(generatedId = true, columnName = COL_ID)
    public int id;

    /**
     * Indexed for lookups by reward id, but not declared unique.
     */
    @DatabaseField(columnName = COL_REWARD_ID, index = true)
    public String rewardId;

    /**
     * The field named shared maps to the unlocked column. DATE_LONG stores each Date as epoch
     * milliseconds.
     */
    @DatabaseField(columnName = COL_UNLOCKED, dataType = DataType.DATE_LONG)
    public Date shared;

    @DatabaseField(columnName = COL_CREATED, dataType = DataType.DATE_LONG)
    public Date created;

    @DatabaseField(columnName = COL_MODIFIED, dataType = DataType.DATE_LONG)
    public Date modified;

    ////

    @Override
    public String toString() {
        return "id=" + id +
                ", rewardId=" + rewardId +
                ", shared=" + shared +
                ", created=" + created +
                ", modified=" + modified;
    }
}
