/*
 * ORMLite entity for the snap table, describing one snap's upload and sharing job. It holds the
 * queue ids of its original and processed uploads, its username, its requested and applied sharing
 * services, a job status, display fields and per-stage timestamps. Service lists are stored as
 * comma-separated strings and converted to and from collections by the accessor pairs. Tags hang
 * off the snap through a lazily loaded foreign collection. The two QueueItem fields are plain
 * in-memory links that ORMLite does not persist.
 */
package com.bellazo.android.snapbucket.db;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.upload.queue.QueueItem;
import com.bellazo.android.snapbucket.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = Snap.TABLE)
public class Snap {

    private static final Logger logger = LoggerFactory.getLogger(Snap.class);

    public static final String TABLE = "snap";

    public static final String COL_ID = "_id";

    public static final String COL_ORIGINAL_QUEUE_ID = "original_queue_id";
    public static final String COL_PROCESSED_QUEUE_ID = "processed_queue_id";

    public static final String COL_USERNAME = "username";

    public static final String COL_SERVICES = "services";
    public static final String COL_SERVICES_APPLIED = "services_applied";

    public static final String COL_JOB_STATUS = "job_status";

    public static final String COL_FAIL_COUNT = "fail_count";

    public static final String COL_DISPLAY_MEDIA_URI = "display_media_uri";
    public static final String COL_DISPLAY_WHAT = "display_what";
    public static final String COL_DISPLAY_WHERE = "display_where";
    public static final String COL_PROMO_ID = "promo_id";

    public static final String COL_CAPTURED = "captured";
    public static final String COL_UPLOADED = "uploaded";
    public static final String COL_TAGGED = "tagged";
    public static final String COL_SHARED = "shared";

    public static final String COL_CREATED = "created";
    public static final String COL_MODIFIED = "modified";

    /**
     * Month/day/year with a 12-hour time and an AM/PM marker; used by getBestTitle for snaps
     * without a what name.
     */
    private static SimpleDateFormat photoTimestampFormat =
            new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");

    ////

    public enum UploadType {
        ORIGINAL,
        PROCESSED
    }

    public enum JobStatus {
        SAVED,
        PENDING,
        UPLOADING,
        TAGGING,
        SHARING,
        FAILED,
        FINISHED
    }

    ////

    @DatabaseField(generatedId = true, columnName = COL_ID)
    public int id;

    /**
     * Compared by isOriginalOnly and getUploadType to decide which upload a queue item belongs to.
     */
    @DatabaseField(columnName = COL_ORIGINAL_QUEUE_ID, index = true)
    public int originalQueueId;

    @DatabaseField(columnName = COL_PROCESSED_QUEUE_ID, index = true)
    public int processedQueueId;

    @DatabaseField(columnName = COL_USERNAME, index = true)
    public String username;

    /**
     * Comma-separated service names; read and write it through getSharingServices and
     * setSharingServices.
     */
    @DatabaseField(columnName = COL_SERVICES)
    public String services;

    @DatabaseField(columnName = COL_SERVICES_APPLIED)
    public String servicesApplied;

    /**
     * A newly built snap starts as PENDING. The column is indexed so snaps can be queried by
     * status, and with ORMLite's default enum mapping, renaming a constant would stop older rows
     * from loading.
     */
    @DatabaseField(columnName = COL_JOB_STATUS, index = true)
    public JobStatus jobStatus = JobStatus.PENDING;

    @DatabaseField(columnName = COL_FAIL_COUNT)
    public int failCount;

    /**
     * URI as string.
     */
    @DatabaseField(columnName = COL_DISPLAY_MEDIA_URI)
    public String displayMediaUri;

    /**
     * The 'what' name - {@link Snap#getBestTitle()} should be used, which will synthesize
     * something if this is not set.
     */
    @DatabaseField(columnName = COL_DISPLAY_WHAT)
    public String displayWhat;

    /**
     * The 'where' name.
     */
    @DatabaseField(columnName = COL_DISPLAY_WHERE)
    public String displayWhere;

    @DatabaseField(columnName = COL_PROMO_ID)
    public String promoId;

    /**
     * When the snap was captured.
     */
    @DatabaseField(columnName = COL_CAPTURED, dataType = DataType.DATE_LONG)
    public Date captured;

    /**
     * When the snap was uploaded.
     */
    @DatabaseField(columnName = COL_UPLOADED, dataType = DataType.DATE_LONG)
    public Date uploaded;

    /**
     * When the snap was tagged.
     */
    @DatabaseField(columnName = COL_TAGGED, dataType = DataType.DATE_LONG)
    public Date tagged;

    /**
     * When the snap was shared.
     */
    @DatabaseField(columnName = COL_SHARED, dataType = DataType.DATE_LONG)
    public Date shared;

    @DatabaseField(columnName = COL_CREATED, dataType = DataType.DATE_LONG)
    public Date created;

    @DatabaseField(columnName = COL_MODIFIED, dataType = DataType.DATE_LONG)
    public Date modified;

    ////

    @ForeignCollectionField(eager = false)
    public ForeignCollection<Tag> tags;

    ////

    public QueueItem originalQueueItem;

    /**
     * Neither queue item is annotated, so neither is stored; both are null after a load until code
     * sets them.
     */
    public QueueItem processedQueueItem;

    ////

    public Collection<String> getSharingServices() {

        Collection<String> result;

        // A null column gives an empty list. StringUtils.split treats adjacent commas as one
        // separator and drops empty tokens, so "a,,b" yields [a, b] and "" yields an empty list.
        if (services == null) {
            result = new ArrayList<String>();
        } else {
            final String[] services = StringUtils.split(this.services, ',');
            result = new ArrayList<String>(services.length);
            for (int i = 0; i < services.length; i++) {
                result.add(services[i]);
            }
        }

        return result;
    }

    public void setSharingServices(Collection<String> services) {
        // StringUtils.join stores null for a null collection and "" for an empty one, and both
        // read back as an empty list.
        this.services = StringUtils.join(services, ',');
    }

    public Collection<String> getSharingServicesApplied() {

        Collection<String> result;

        // Same parsing as getSharingServices, applied to the servicesApplied column.
        if (servicesApplied == null) {
            result = new ArrayList<String>();
        } else {
            final String[] services = StringUtils.split(servicesApplied, ',');
            result = new ArrayList<String>(services.length);
            for (int i = 0; i < services.length; i++) {
                result.add(services[i]);
            }
        }

        return result;
    }

    public void setSharingServicesApplied(Collection<String> services) {
        this.servicesApplied = StringUtils.join(services, ',');
    }

    /**
     * True when both queue ids are equal, for example 7 and 7.
     */
    public boolean isOriginalOnly() {
        return originalQueueId == processedQueueId;
    }

    /**
     * Returns PROCESSED only for an item whose queue id equals processedQueueId, and ORIGINAL for
     * null or any other item. When both ids are equal, a matching item gives PROCESSED.
     */
    public UploadType getUploadType(QueueItem queueItem) {

        UploadType result = UploadType.ORIGINAL;

        if (queueItem != null && queueItem.getQueueId() == processedQueueId) {
            result = UploadType.PROCESSED;
        }

        return result;
    }

    public String getBestTitle() {

        // StringUtils.trim returns null for null, and isEmpty is true for null or "". A what name
        // that is null or only spaces therefore falls through to a title built from the capture
        // time, formatted with photoTimestampFormat and passed into the my_snaps_pb_text_photo_ts
        // string.
        String result = StringUtils.trim(displayWhat);

        if (StringUtils.isEmpty(result)) {
            // Synthesize from timestamp.
            result = Host.getString(R.string.my_snaps_pb_text_photo_ts, photoTimestampFormat.format(captured));
        }

        return result;
    }

    ////

    @Override
    public String toString() {
        return "id=" + id +
                ", originalQueueId=" + originalQueueId +
                ", processedQueueId=" + processedQueueId +
                ", username=" + username +
                ", services=" + services +
                ", servicesApplied=" + servicesApplied +
                ", jobStatus=" + jobStatus +
                ", failCount=" + failCount +
                ", displayMediaUri=" + displayMediaUri +
                ", displayWhat=" + displayWhat +
                ", displayWhere=" + displayWhere +
                ", promoId=" + promoId +
                ", captured=" + captured +
                ", uploaded=" + uploaded +
                ", tagged=" + tagged +
                ", shared=" + shared +
                ", created=" + created +
                ", modified=" + modified;
    }

    ////

    public int describeContents() {
        return 0;
    }
}
