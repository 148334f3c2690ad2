/*
 * Persists photo "snaps", their tags and reward pick-ups through ORMLite, and ties each snap to
 * one or two upload queue items. A snap moves through job statuses: it starts as SAVED, becomes
 * PENDING when sent or retried, and can later be stopped, failed, cancelled or removed; the upload
 * worker reads it through getNextSnapJob and getWorkCount. Each writing method runs its DAO work
 * and queue-manager calls in one transaction and then notifies registered content observers.
 * checkOut must run before any database method, because every method reads the shared dbHelper
 * field, and checkIn releases that helper again. A snap's original and processed uploads may share
 * a single queue item, so the methods that create, restyle, load or clean up queue items all
 * compare the two queue ids before acting.
 */
package com.bellazo.android.snapbucket.db;

import android.content.Context;
import android.database.ContentObservable;
import android.database.Cursor;
import android.net.Uri;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.location.GeoData;
import com.bellazo.android.commons.media.MediaItem;
import com.bellazo.android.commons.media.MediaItemNotFoundException;
import com.bellazo.android.commons.media.MediaStoreProvider;
import com.bellazo.android.commons.service.operation.upload.UploadQueueManager;
import com.bellazo.android.commons.share.SharingService;
import com.bellazo.android.commons.upload.UploadStatus;
import com.bellazo.android.commons.upload.queue.QueueItem;
import com.bellazo.android.commons.upload.queue.QueueItemImpl;
import com.bellazo.android.commons.utils.FriendList;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketState;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager;
import com.bellazo.android.snapbucket.gaming.Reward;
import com.bellazo.android.snapbucket.supplier.EffectId;
import com.bellazo.android.snapbucket.supplier.MasterEffectSupplier;
import com.bellazo.android.snapbucket.supplier.SetId;
import com.bellazo.android.snapbucket.supplier.SetRecord;
import com.bellazo.android.snapbucket.tracking.SnapbucketTracking;
import com.bellazo.api.service.model.Friend;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends ContentObservable so that screens can register observers. Every method that changes snap
 * rows calls notifyChange(true) only after its transaction has returned without throwing.
 * updateAppliedTags and trackRewardPickup do not notify.
 */
public class SnapsBO extends ContentObservable {
	/**
	 * Upper bound kept by makeRoomForNewSnap. Before a new snap is inserted, the oldest rows are
	 * deleted until the count is one below this value, so the new insert lands exactly on the
	 * bound.
	 */
	private static final int MAX_SNAPS_IN_DB = 500;

	private static final Logger logger = LoggerFactory.getLogger(SnapsBO.class);

	/**
	 * Statuses that cancelAll resets to SAVED. FAILED is included here but not in
	 * WORKABLE_STATUSES, so a failed snap can be cancelled but is never picked up as work.
	 */
	private static final Object[] CANCELLABLE_STATUSES = {
            Snap.JobStatus.PENDING,
            Snap.JobStatus.UPLOADING,
            Snap.JobStatus.TAGGING,
            Snap.JobStatus.SHARING,
            Snap.JobStatus.FAILED };

    /**
     * Statuses that getNextSnapJob and isWorkable treat as work still to be done. These are typed
     * objects so they can be passed straight to ORMLite's Where.in.
     */
    private static final Object[] WORKABLE_STATUSES = {
		Snap.JobStatus.PENDING,
		Snap.JobStatus.UPLOADING,
        Snap.JobStatus.TAGGING,
        Snap.JobStatus.SHARING };

	/**
	 * The same workable statuses as strings, because queryRaw binds its arguments as strings.
	 */
	private static final String[] WORKABLE_STATUS_STRINGS = {
		Snap.JobStatus.PENDING.toString(),
		Snap.JobStatus.UPLOADING.toString(),
        Snap.JobStatus.TAGGING.toString(),
        Snap.JobStatus.SHARING.toString() };

	/**
	 * Returns snap ids oldest-created first, and the single bind argument caps how many are
	 * returned. makeRoomForNewSnap deletes exactly the rows this yields.
	 */
	private static final String TRIM_TO_FIT_QUERY = "SELECT _id " +
            " FROM snap" +
            " ORDER BY created" +
            " LIMIT ?";

	/**
	 * Built once in the static block below and read by getMySnaps.
	 */
	private static final String MY_SNAPS_QUERY;

	static {
        // The template orders rows with a CASE on job_status, so FAILED sorts first, then SHARING,
        // TAGGING, UPLOADING and PENDING, and any other status such as SAVED sorts last. Within
        // each group the newest modified time comes first, and FINISHED rows are excluded
        // entirely.
        String mySnapsQuery = "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s" +
                " WHERE NOT %s = '%s'" +
                " ORDER BY" +
                " CASE " +
                " %s" +
                " WHEN '%s' THEN 1" +
                " WHEN '%s' THEN 2" +
                " WHEN '%s' THEN 3" +
                " WHEN '%s' THEN 4" +
                " WHEN '%s' THEN 5" +
                " ELSE 6" +
                " END, %s " +
                "DESC";
        // The arguments fill the placeholders in order: nine column names, the table name, the
        // excluded FINISHED status, the CASE column, five statuses for ranks 1 to 5, and the
        // secondary sort column. The status values are inserted through their string forms inside
        // quotes.
        MY_SNAPS_QUERY = String.format(mySnapsQuery,
                "_id",
                "job_status",
                "created",
                "modified",
                "captured",
                "uploaded",
                "display_media_uri",
                "display_what",
                "display_where",
                "snap",
                "job_status",
                Snap.JobStatus.FINISHED,
                "job_status",
                Snap.JobStatus.FAILED,
                Snap.JobStatus.SHARING,
                Snap.JobStatus.TAGGING,
                Snap.JobStatus.UPLOADING,
                Snap.JobStatus.PENDING,
                "modified");
	}

	/**
	 * Set by checkOut. Until then every DAO or query method here would dereference null.
	 */
	private OrmLiteSqliteOpenHelper dbHelper;

	/**
	 * Serializes checkOut and checkIn so that fetching and releasing the shared helper do not
	 * interleave across threads.
	 */
	private Lock dbHelperLock = new ReentrantLock();

	public SnapsBO() {
	}

	/**
	 * Compares by identity, which is sound for enum constants. A null status matches nothing and
	 * returns false.
	 */
	public static boolean isCancellable(Snap.JobStatus status) {
        boolean result = false;
        for (Object jobStatus : CANCELLABLE_STATUSES) {
            if (status == jobStatus) {
                result = true;
                break;
            }
        }
        return result;
    }

	/**
	 * Same identity scan as isCancellable, over WORKABLE_STATUSES. PENDING, UPLOADING, TAGGING and
	 * SHARING return true; FAILED, SAVED and FINISHED return false.
	 */
	public static boolean isWorkable(Snap.JobStatus status) {
        boolean result = false;
        for (Object jobStatus : WORKABLE_STATUSES) {
            if (status == jobStatus) {
                result = true;
                break;
            }
        }
        return result;
	}

	/**
	 * Removes every effect, set and promo tag from the snap through the collection's own iterator,
	 * and leaves friend, where and app tags in place. updateStyling calls this before re-adding
	 * set tags, so the snap never keeps tags for a set it no longer uses.
	 */
	public static void clearSetTags(Snap snap) throws SQLException {
		CloseableIterator<Tag> tagIt = snap.tags.closeableIterator();
            Tag tag;
		while (tagIt.hasNext()) {
                tag = tagIt.next();
			if (tag.getSBType() == Tag.SBType.SNAPBUCKET_EFFECT ||
				tag.getSBType() == Tag.SBType.SNAPBUCKET_SET ||
					tag.getSBType() == Tag.SBType.PROMO) {
				tagIt.remove();
			}
		}
		tagIt.close();
	}

	/**
	 * Builds tags for the given set without adding them to the snap; callers add the returned list
	 * to snap.tags. One set-level tag is produced only when the set record is system-locked or
	 * persisted, then one effect tag for every component. For example, a persisted set with three
	 * components yields four tags. All of them apply only to the processed image.
	 */
	public static List<com.bellazo.android.snapbucket.db.Tag> makeSetTags(Snap snap, SetId set) {
        SetRecord record = MasterEffectSupplier.INSTANCE.findSet(set);

		List<com.bellazo.android.snapbucket.db.Tag> tags = new ArrayList<>();
        int appliesTo = Tag.ImageType.Processed.flagValue();

		// An unsaved, user-built set gets no tag of its own, but its components are still tagged
		// by the loop below.
		if (record.isSystemLocked() || record.isPersisted()) {
			// Tag the set itself
            String categoryName = record.getId().getEffectCategory().getSingularName();
			String name = record.getName();
			String tagText = Host.getString(R.string.effect_tag, categoryName, name);
			String tagData = record.getId().getUuid();
			tags.add(makeTag(snap, appliesTo, Tag.SBType.SNAPBUCKET_SET, tagText, null, tagData));
		}

		// Tag each component of the set as well
        for (EffectId effectId : set.getSetComponents()) {
            String categoryName = effectId.getEffectCategory().getSingularName();
			String name = effectId.getName();
			String tagText = Host.getString(R.string.effect_tag, categoryName, name);
			String tagData = effectId.getUuid();
			tags.add(makeTag(snap, appliesTo, Tag.SBType.SNAPBUCKET_EFFECT, tagText, null, tagData));
		}
		
		return tags;
	}

    /**
     * A friend tag uses the friend's name as its text and the friend's id as its data. It applies
     * to both the original and the processed image.
     */
    public static Tag makeFriendTag(Snap snap, Friend friend) {
        int appliesTo = (Tag.ImageType.Original.flagValue() | Tag.ImageType.Processed.flagValue());
        return makeTag(snap, appliesTo, Tag.SBType.WHO_FACEBOOK, friend.getName(), null, friend.getId());
    }

    /**
     * Keeps the order of the input list and produces one tag for each friend, duplicates included.
     */
    public static List<Tag> makeFriendTags(Snap snap, List<Friend> friends) {
        List<Tag> tags = new ArrayList<>(friends.size());
        for (Friend friend : friends) {
            tags.add(makeFriendTag(snap, friend));
        }
        return tags;
    }

    /**
     * The app's own tag carries a text and a URL but no data. updateForRetry relies on it being
     * the only SNAPBUCKET-typed tag it searches for.
     */
    public static Tag makeSnapbucketTag(Snap snap) {
        String tagText = Host.getString(R.string.share_app_tag_name);
        String tagUrl = Host.getString(R.string.share_app_tag_url);
        int appliesTo = (Tag.ImageType.Original.flagValue() | Tag.ImageType.Processed.flagValue());
        return makeTag(snap, appliesTo, Tag.SBType.SNAPBUCKET, tagText, tagUrl, null);
    }

	/**
	 * Convenience overload that leaves the URL and data empty (null).
	 */
	public static Tag makeTag(Snap snap, int appliesTo, Tag.SBType sbType, String tagText) {
		return makeTag(snap, appliesTo, sbType, tagText, null, null);
	}

	/**
	 * Only builds the in-memory tag and does not store it. Created and modified get separate Date
	 * instances taken at nearly the same moment.
	 */
	public static Tag makeTag(Snap snap, int appliesTo, Tag.SBType sbType, String tagText, String tagUrl, String tagData) {
		Tag tag = new Tag(snap, sbType);
		tag.appliesTo = appliesTo;
		tag.tagData = tagData;
		tag.tagText = tagText;
		tag.tagUrl = tagUrl;
		tag.created = new Date();
		tag.modified = new Date();
		return tag;
	}

    /**
     * Collects a Friend for each user-type tag. If reading the tags fails, the error is logged and
     * whatever was collected so far is returned, possibly an empty list, rather than throwing.
     */
    public static List<Friend> getTaggedFriends(Snap snap) {
        List<Friend> friends = new ArrayList<>();
        try {
            CloseableIterator<Tag> tagIterator = snap.tags.closeableIterator();
            try {
                while (tagIterator.hasNext()) {
                    Tag tag = tagIterator.next();
                    if (tag.getType().isUserTag()) {
                        friends.add(Friend.fromTag(tag));
                    }
                }
            } finally {
                tagIterator.close();
            }
        } catch (SQLException sqle) {
            logger.error("Unable to read who tags", sqle);
        }
        return friends;
    }

	/**
	 * Returns the first tag of the given Snapbucket type, or null if none exists. The iterator is
	 * closed before returning so the underlying cursor is released.
	 */
	private static Tag getTag(Snap snap, Tag.SBType sbType) throws SQLException {
		Tag result = null;
		CloseableIterator<Tag> tagIt = snap.tags.closeableIterator();
        com.bellazo.android.snapbucket.db.Tag tag;
		while (tagIt.hasNext()) {
			tag = tagIt.next();
			if (tag.getSBType() == sbType) {
				result = tag;
				break;
			}
		}
		tagIt.close();
		return result;
	}

    /**
     * Matches on both the API tag type and exact, case-sensitive text. updateToSend uses this to
     * avoid adding a second where tag with the same place name.
     */
    private static Tag getTag(Snap snap, com.bellazo.api.service.model.Tag.Type type, String tagText) throws SQLException {
        Tag result = null;
        CloseableIterator<com.bellazo.android.snapbucket.db.Tag> tagIt = snap.tags.closeableIterator();
        Tag tag;
        while (tagIt.hasNext()) {
            tag = tagIt.next();
            if (tag.getType() == type && tag.tagText.equals(tagText)) {
                result = tag;
                break;
            }
        }
        tagIt.close();
        return result;
    }

	/**
	 * Finds the snap's tag whose id equals tagId, or returns null. updateAppliedTags uses this so
	 * that tags passed in but not belonging to this snap are skipped.
	 */
	private static Tag getTag(Snap snap, int tagId) throws SQLException {
		Tag result = null;
		CloseableIterator<com.bellazo.android.snapbucket.db.Tag> tagIt = snap.tags.closeableIterator();
        com.bellazo.android.snapbucket.db.Tag tag;
		while (tagIt.hasNext()) {
			tag = tagIt.next();
			if (tag.id == tagId) {
				result = tag;
				break;
			}
		}
		tagIt.close();
		return result;
	}


	/**
	 * Returns null instead of throwing when the DAO cannot be created, so callers must check the
	 * result.
	 */
	public Dao<Snap, Integer> getSnapDao() {
		Dao<Snap, Integer> snapDao = null;
		try {
			snapDao = this.dbHelper.getDao(Snap.class);
		} catch (SQLException e) {
			logger.error("Failed to retrieve Snap DAO instance.", e);
		}
		return snapDao;
	}

	/**
	 * Same null-on-failure behaviour as getSnapDao, for tags.
	 */
	public Dao<Tag, Integer> getTagDao() {
		Dao<Tag, Integer> tagDao = null;
		try {
			tagDao = this.dbHelper.getDao(Tag.class);
		} catch (SQLException e) {
			logger.error("Failed to retrieve Tag DAO instance.", e);
		}
		return tagDao;
	}

	/**
	 * Same null-on-failure behaviour as getSnapDao, for reward tracking rows.
	 */
	public Dao<RewardTracking, Integer> getRewardTrackingDao() {
		Dao<RewardTracking, Integer> rewardTrackingDao = null;
		try {
			rewardTrackingDao = this.dbHelper.getDao(RewardTracking.class);
		} catch (SQLException e) {
			logger.error("Failed to retrieve RewardTracking DAO instance.", e);
		}
		return rewardTrackingDao;
	}

	/**
	 * OpenHelperManager keeps a usage count for the helper, so each checkOut should be paired with
	 * one checkIn. The helper obtained here is what every other method of this instance uses.
	 */
	public void checkOut(Context context) {
		dbHelperLock.lock();
		try {
			dbHelper = OpenHelperManager.getHelper(context, SnapsDatabaseHelper.class);
		} finally {
			dbHelperLock.unlock();
		}
	}

	/**
	 * Releases one use of the helper but does not clear the dbHelper field.
	 */
	public void checkIn() {
		dbHelperLock.lock();
		try {
			OpenHelperManager.releaseHelper();
		} finally {
			dbHelperLock.unlock();
		}
	}

	/**
	 * Returns null when no row has that id. A found snap has its queue items attached before it is
	 * returned, so callers can read their upload status.
	 */
	public Snap getById(int snapId) throws SnapBOException {
		try {
			Dao<Snap, Integer> snapDao = this.dbHelper.getDao(Snap.class);
			Snap snap = snapDao.queryForId(snapId);
			if (snap != null) {
				loadQueueItems(snap);
			}
			return snap;
		} catch (SQLException e) {
			throw new SnapBOException("Failed to get snap by id: id=" + snapId, e);
		}
	}

	/**
	 * Same lookup as getById, but a failure is logged and turned into a null result, so null means
	 * either "not found" or "failed".
	 */
	public Snap getByIdFriendly(int snapId) {
		Snap snap = null;
		try {
			snap = getById(snapId);
		} catch (SnapBOException e) {
			if (logger.isErrorEnabled()) {
				logger.error("Failed to get snap record: snapId=" + snapId);
			}
		}
		return snap;
	}

	/**
	 * Creates a snap row together with one or two held upload queue items and its initial tags.
	 * The in-memory instance is returned with its queue items already attached.
	 */
	public Snap startNewSnap(final SnapbucketState state) throws SnapBOException {
		
		// Create the snap as an in-memory instance to be returned later
		final Snap snap = new Snap();
		
		try {
			// Everything inside the callable is one transaction, so the trimming of old snaps, the
			// insert and the tag additions either all persist or none do.
			TransactionManager.callInTransaction(this.dbHelper.getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						
						// Trims before creating anything, so the count checked there does not
						// include the new snap.
						makeRoomForNewSnap();
						
						// Set up original upload queue item
						
						GeoData geoData = state.getCaptureLocation();

						// Passing true adds the "-orig" marker to the random filename.
						String filename = SnapsBO.this.makeFilename(true, state.getOriginalWorkingUri());
						snap.originalQueueItem = SnapsBO.this.createQueueItem(
								state.getOriginalMediaStoreUri(),
								filename, geoData, true);
						// Hold the upload until it is explicitly released
						snap.originalQueueItem.setUploadStatus(UploadStatus.ON_HOLD);
						// The queue id is stored as an int column on the snap, while the queue
						// returns a long.
						snap.originalQueueId = (int) snap.originalQueueItem.getQueueId();

						// A snap created while logged out keeps a null username; updateForRetry
						// fills it in later.
						if (Host.isLoggedIn()) {
							snap.username = Host.getInstance().getUsername();
						}
						
						// When no styling was applied, one queue item serves both roles.
						// processedQueueId then equals originalQueueId, which loadQueueItems,
						// updateStyling and cleanUpQueueRecords all test for.
						if (state.isCurrentOriginal()) {
							
							// Reuse the original queue item for the "processed" upload
							snap.processedQueueId = snap.originalQueueId;
							// The shared item is renamed without "-orig" because it will be
							// uploaded as the processed image.
							snap.processedQueueItem = snap.originalQueueItem;
							
							// Name the file as processed
							filename = SnapsBO.this.makeFilename(false, state.getOriginalWorkingUri());
							snap.processedQueueItem.setFilename(filename);
							
						} else {
							
							// Setup the styled "processed" upload queue item
							filename = SnapsBO.this.makeFilename(false, state.getCurrentUri());
							// A styled snap gets its own held queue item for the current, styled
							// media.
							snap.processedQueueItem = SnapsBO.this.createQueueItem(
									state.getCurrentMediaStoreUri(),
									filename, geoData, false);
							// Hold the upload until it is explicitly released
							snap.processedQueueItem.setUploadStatus(UploadStatus.ON_HOLD);
							snap.processedQueueId = (int) snap.processedQueueItem.getQueueId();

						}
						// The processed URI is what's displayed in the UI
						snap.displayMediaUri = snap.processedQueueItem.getMediaUri().toString();
						
						// Save to database
						Dao<Snap, Integer> snapDao = SnapsBO.this.dbHelper.getDao(Snap.class);
						
						// These three timestamps are separate Date instances taken a moment apart.
						snap.captured = new Date();
						snap.created = new Date();
						snap.modified = new Date();
						// Start the job out as SAVED
						snap.jobStatus = Snap.JobStatus.SAVED;
						// The row must exist and carry its generated id before tags can reference
						// it, which is why tags are added only after create and refresh.
						snapDao.create(snap);
						snapDao.refresh(snap);
						
						// Add the app tag
						snap.tags.add(makeSnapbucketTag(snap));

						// Find out if we can apply the current set
						snap.tags.addAll(makeSetTags(snap, state.getCurrentSet()));
						
						// Update the snap record with the new tag data
						snap.modified = new Date();
						// A second write that stores the modified time bumped after the tags were
						// added.
						snapDao.update(snap);
						
						return null;
					}
			});
			// Runs only after the transaction has returned without throwing.
			notifyChange(true);
			// Return the in-memory instance of the snap for future manipulation
			return snap;
		} catch (SQLException e) {
			// Clean up references to upload queue items that may have been created
			cleanUpQueueRecords(snap);
			// Only reached for SQLException. The queue items were created through the upload
			// queue, so cleanUpQueueRecords cancels any that got an id before the failure.
			throw new SnapBOException("Failed to start new snap: " + snap, e);
		}
	}
	
	/**
	 * Re-points the snap's queue items after the user changes or reverts the style, then swaps the
	 * set tags. validateSaved requires a stored, SAVED snap, so snaps already sent cannot be
	 * restyled.
	 */
	public void updateStyling(final Snap snap, final SnapbucketState state) throws SnapBOException {
		validateSaved(snap);
		try {
			TransactionManager.callInTransaction(this.dbHelper.getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// Reverting means the original item now carries the current media under a
					// processed-style name, and the processed id points back at it.
					if (state.isCurrentOriginal()) {
						// Styles were removed or reverted to original. Use original with processed filename.
						String filename = SnapsBO.this.makeFilename(false, state.getOriginalWorkingUri());
						snap.originalQueueItem.setFilename(filename);
						snap.originalQueueItem.setMediaUri(state.getCurrentMediaStoreUri());
						UploadQueueManager.getInstance().update(snap.originalQueueItem);
						// Trash the existing processed queue item, if necessary
						int oldProcessedId = snap.processedQueueId;
						snap.processedQueueId = snap.originalQueueId;
						snap.processedQueueItem = snap.originalQueueItem;
						// Delete the old processed queue item, if not the same as the original
						if (oldProcessedId != snap.originalQueueId) {
							UploadQueueManager.getInstance().delete(oldProcessedId);
						}
					} else {
						// Style has been modified, update the original queue item with a new filename
						String filename = SnapsBO.this.makeFilename(true, state.getOriginalWorkingUri());
						snap.originalQueueItem.setFilename(filename);
						snap.originalQueueItem.setMediaUri(state.getOriginalMediaStoreUri());
						UploadQueueManager.getInstance().update(snap.originalQueueItem);
						// Equal ids mean the original and processed uploads were sharing one item,
						// so a separate processed item is needed now.
						if (snap.processedQueueId == snap.originalQueueId) {
							// No separate processed queue item exists yet, so create one
							filename = SnapsBO.this.makeFilename(false, state.getCurrentUri());
							snap.processedQueueItem = SnapsBO.this.createQueueItem(
									state.getCurrentMediaStoreUri(),
									filename, state.getCaptureLocation(), false);
							// Hold the upload until it is explicitly released
							snap.processedQueueItem.setUploadStatus(UploadStatus.ON_HOLD);
						} else {
							// Update the existing processed queue item with the new style
							snap.processedQueueItem.setMediaUri(state.getCurrentMediaStoreUri());
							// An existing separate processed item only needs its media URI
							// refreshed; its filename is kept.
							UploadQueueManager.getInstance().update(snap.processedQueueItem);
						}
						// Set the processed queue ID
						snap.processedQueueId = (int) snap.processedQueueItem.getQueueId();
					}
					
					// Clear out old set tags
					SnapsBO.clearSetTags(snap);

					// Find out if we can apply the current set
					snap.tags.addAll(makeSetTags(snap, state.getCurrentSet()));
					
					// Set the display URI to match the queue item (above). It's not yet uploaded.
					snap.displayMediaUri = snap.processedQueueItem.getMediaUri().toString();
					
					// Update the snap record with the new tag data
					snap.modified = new Date();
					Dao<Snap, Integer> snapDao = SnapsBO.this.dbHelper.getDao(Snap.class);
					snapDao.update(snap);
					
					return null;
				}
			});
			notifyChange(true);
		} catch (SQLException e) {
			throw new SnapBOException("Failed to update snap record with styling changes: " + snap, e);
		}
	}

	/**
	 * Prepares a saved snap for upload and marks it PENDING, which makes it workable. Only queue
	 * items still ON_HOLD receive the title and the current username, so items that have already
	 * moved on are left untouched.
	 */
	public void updateToSend(final Snap snap, final String title, final String place, final Collection<SharingService> servicesApplied, final String promoId) throws SnapBOException {
		try {
			TransactionManager.callInTransaction(this.dbHelper.getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {

					// Set up original upload queue item
					if (snap.originalQueueId > 0 && snap.originalQueueItem.getUploadStatus() == UploadStatus.ON_HOLD) {
						snap.originalQueueItem.setTitle(title);
						snap.originalQueueItem.setUsername(Host.getInstance().getUsername());
						UploadQueueManager.getInstance().update(snap.originalQueueItem);
					}

					// For an original-only snap the processed item is skipped here.
					if (!snap.isOriginalOnly()) {
						if (snap.processedQueueId > 0 && snap.processedQueueItem.getUploadStatus() == UploadStatus.ON_HOLD) {
							// Set up processed upload queue item
							snap.processedQueueItem.setTitle(title);
							snap.processedQueueItem.setUsername(Host.getInstance().getUsername());
							UploadQueueManager.getInstance().update(snap.processedQueueItem);
						}
					}
					
					// Add where tag
					int appliesToFlag = Tag.ImageType.Original.flagValue() | Tag.ImageType.Processed.flagValue();

					// An empty or null place adds no where tag. A where tag with the same text is
					// reused, so sending twice with the same place does not duplicate it. A where
					// tag with a different text stays in place alongside the new one.
					if (!StringUtils.isEmpty(place)) {
                        Tag whereTag = getTag(snap, com.bellazo.api.service.model.Tag.Type.WHERE, place);
						if (whereTag == null) {
							if (logger.isDebugEnabled()) {
								logger.debug("updateToSend: Adding where tag");
							}
							whereTag = makeTag(snap, appliesToFlag, Tag.SBType.WHERE, place);
							snap.tags.add(whereTag);
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug("updateToSend: The same where tag already exists");
							}
						}
					}

					// Clean up services
					snap.servicesApplied = null;
					snap.shared = null;
					
					snap.setSharingServices(getServiceNames(servicesApplied));
					snap.displayWhat = title;
					snap.displayWhere = place;
					snap.promoId = promoId;
					// PENDING is the first workable status, so getNextSnapJob can return this snap
					// after the commit.
					snap.jobStatus = Snap.JobStatus.PENDING;
					snap.modified = new Date();
					
					// Save any updates
					Dao<Snap, Integer> snapDao = SnapsBO.this.dbHelper.getDao(Snap.class);
					snapDao.update(snap);
					
					return null;
				}
				
			});
			notifyChange(true);
		} catch (SQLException e) {
			throw new SnapBOException("Failed to update-to-send snap: " + snap, e);
		}
	}

	/**
	 * Returns a snap to PENDING so it is sent again. Queue items that already finished are left as
	 * they are, so only unfinished uploads are held and retried.
	 */
	public void updateForRetry(final Snap snap) throws SnapBOException {
		try {
			TransactionManager.callInTransaction(this.dbHelper.getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {

					// Clear out and update the original and processed queue items
					if (shouldRetry(snap.originalQueueItem)) {
						snap.originalQueueItem.setUploadStatus(UploadStatus.ON_HOLD);
						snap.originalQueueItem.setUsername(Host.getInstance().getUsername());
						UploadQueueManager.getInstance().update(snap.originalQueueItem);
					}
					
					if (!snap.isOriginalOnly() && shouldRetry(snap.processedQueueItem)) {
						snap.processedQueueItem.setUploadStatus(UploadStatus.ON_HOLD);
						snap.processedQueueItem.setUsername(Host.getInstance().getUsername());
						UploadQueueManager.getInstance().update(snap.processedQueueItem);
					}
					
					// The username is refreshed because the snap may have been created or last
					// sent under a different login.
					snap.jobStatus = Snap.JobStatus.PENDING;
					snap.username = Host.getInstance().getUsername();
					snap.modified = new Date();
					
					// Make sure the Snapbucket tag is there
					Tag sbTag = getTag(snap, Tag.SBType.SNAPBUCKET);
					// Re-adds the app tag only if it is missing, which keeps retries from stacking
					// duplicates.
					if (sbTag == null) {
						snap.tags.add(makeSnapbucketTag(snap));
					}
					
					// Save the snap
					Dao<Snap, Integer> snapDao = SnapsBO.this.dbHelper.getDao(Snap.class);
					snapDao.update(snap);
					
					return null;
				}
			});
			notifyChange(true);
		} catch (SQLException e) {
			throw new SnapBOException("Failed to remove snap: " + snap, e);
		}
	}

	/**
	 * Runs a single bulk UPDATE in SQL. Snap objects already held in memory keep their old status
	 * until they are reloaded, and the upload queue items themselves are not cancelled here.
	 */
	public void cancelAll() throws SnapBOException {
		try {
			TransactionManager.callInTransaction(this.dbHelper.getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {

					Dao<Snap, Integer> snapDao = SnapsBO.this.dbHelper.getDao(Snap.class);
					UpdateBuilder<Snap, Integer> ub = snapDao.updateBuilder();
					ub.updateColumnValue("job_status", Snap.JobStatus.SAVED);
					ub.updateColumnValue("modified", new Date());

					Where<Snap, Integer> where = ub.where();
					where.in("job_status", CANCELLABLE_STATUSES);

					// The update is prepared from the builder so every row with a cancellable
					// status changes in one statement.
					snapDao.update(ub.prepare());

                    return null;
                }
			});
			notifyChange(true);
		} catch (SQLException e) {
			throw new SnapBOException("Failed to cancel all.", e);
		}
	}
	
	/**
	 * Ends the current job run. Cancelling, or being logged out, sends the snap back to SAVED.
	 * Otherwise any status other than FINISHED or SAVED becomes PENDING so it is picked up again;
	 * for example FAILED and UPLOADING both become PENDING.
	 */
	public void stop(final Snap snap, final boolean cancelled) throws SnapBOException {
		try {
			TransactionManager.callInTransaction(this.dbHelper.getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {

					// The status is captured before it is overwritten, because queue cancellation
					// below depends on what the snap was doing.
					Snap.JobStatus oldJobStatus = snap.jobStatus;
					if (cancelled || !Host.isLoggedIn()) {
						// If we were cancelled or if they have logged out, we need to set this
						// as saved.
						snap.jobStatus = Snap.JobStatus.SAVED;
					} else if (snap.jobStatus != Snap.JobStatus.FINISHED && snap.jobStatus != Snap.JobStatus.SAVED) {
						snap.jobStatus = Snap.JobStatus.PENDING;
					}
					
					// Save the snap
					Dao<Snap, Integer> snapDao = SnapsBO.this.dbHelper.getDao(Snap.class);
					snapDao.update(snap);
					
					// Cancel any upload queue items that are currently processing
					if (oldJobStatus == Snap.JobStatus.UPLOADING) {
						if(snap.originalQueueId > 0){
							UploadQueueManager.getInstance().cancel(snap.originalQueueId, false);
						}
						if (!snap.isOriginalOnly()) {
							UploadQueueManager.getInstance().cancel(snap.processedQueueId, false);
						}
					}
					
					return null;
				}
			});
			notifyChange(true);
		} catch (SQLException e) {
			throw new SnapBOException("Failed to stop snap job: " + snap, e);
		}
	}

	/**
	 * Deletes the snap with its tags and cancels its queue items, all in one transaction.
	 */
	public void remove(final Snap snap) throws SnapBOException {
		try {
			TransactionManager.callInTransaction(this.dbHelper.getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {

					// Clean up the upload queue records first
                    cleanUpQueueRecord(snap.originalQueueId);
                    cleanUpQueueRecord(snap.processedQueueId);
					
					// Remove the snap's tags
					if (snap.tags != null && !snap.tags.isEmpty()) {
						Dao<Tag, Integer> tagDao = SnapsBO.this.dbHelper.getDao(Tag.class);
						tagDao.delete(snap.tags);
					}
					
					// Delete the snap record
					Dao<Snap, Integer> snapDao = SnapsBO.this.dbHelper.getDao(Snap.class);
					snapDao.delete(snap);

					return null;
				}
			});
			notifyChange(true);
		} catch (SQLException e) {
			throw new SnapBOException("Failed to remove snap: " + snap, e);
		}
	}

	/**
	 * Marks the snap FAILED without touching its modified time or queue items. FAILED is
	 * cancellable but not workable, so the worker stops picking it up.
	 */
	public void fail(final Snap snap) throws SnapBOException {
		try {
			TransactionManager.callInTransaction(this.dbHelper.getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					Dao<Snap, Integer> snapDao = SnapsBO.this.dbHelper.getDao(Snap.class);
					snap.jobStatus = Snap.JobStatus.FAILED;
					snapDao.update(snap);
					return null;
				}
			});
			notifyChange(true);
		} catch (SQLException e) {
			throw new SnapBOException("Failed to remove snap: " + snap, e);
		}
	}
	
	/**
	 * Sets the imageType bit in appliedTo on each given tag that belongs to this snap. Tags
	 * without a matching id are skipped, and bits already set stay set.
	 */
	public void updateAppliedTags(final Snap snap, final Tag.ImageType imageType, final Collection<Tag> tags) throws SnapBOException {
		try {
			TransactionManager.callInTransaction(this.dbHelper.getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					Dao<Tag, Integer> tagDao = SnapsBO.this.dbHelper.getDao(Tag.class);
					Tag snapTag;
					for (Tag tag : tags) {
						snapTag = getTag(snap, tag.id);
						if (snapTag != null) {
							snapTag.setAppliedTo(imageType.flagValue(), true);
							tagDao.update(snapTag);
						}
					}
					return null;
				}
			});
		} catch (SQLException e) {
			throw new SnapBOException("Failed to update tags", e);
		}
	}

    /**
     * Makes the snap's user tags match the given friend list.
     */
    public void updateWhoTags(final Snap snap, final List<Friend> friends) throws SnapBOException {
        try {
            TransactionManager.callInTransaction(this.dbHelper.getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Works on a copy, so the caller's list is not emptied as tags are matched.
                    FriendList friendsCopy = new FriendList(friends);

                    CloseableIterator<Tag> tagIterator = snap.tags.closeableIterator();
                    try {
                        while (tagIterator.hasNext()) {
                            Tag tag = tagIterator.next();
                            if (tag.getType().isUserTag()) {
                                com.bellazo.api.service.model.Tag.Type type = tag.getType();
                                // A user tag is kept only if it matches an entry still in the
                                // copy; that match takes the entry out of the copy. For example,
                                // tags {A, B} with friends [B, C] removes A, keeps B and leaves
                                // only C to add below.
                                if (!friendsCopy.remove(type.getService(), tag.getData(), tag.getText())) {
                                    tagIterator.remove();
                                }
                            }
                        }
                    } finally {
                        tagIterator.close();
                    }

                    // Whatever is left in the copy had no tag yet, so each remaining friend gets a
                    // new tag.
                    for (Friend friend : friendsCopy) {
                        snap.tags.add(makeFriendTag(snap, friend));
                    }

                    Dao<Snap, Integer> snapDao = SnapsBO.this.dbHelper.getDao(Snap.class);
                    snap.modified = new Date();
                    snapDao.update(snap);

                    return null;
                }
            });
            notifyChange(true);
        } catch (SQLException e) {
            throw new SnapBOException("Failed to update tags", e);
        }
    }

	/**
	 * Stores every field of the snap as it is in memory, with a fresh modified time.
	 */
	public void update(final Snap snap) throws SnapBOException {
		try {
			TransactionManager.callInTransaction(this.dbHelper.getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					Dao<Snap, Integer> snapDao = SnapsBO.this.dbHelper.getDao(Snap.class);
					snap.modified = new Date();
					snapDao.update(snap);
					return null;
				}
			});
			notifyChange(true);
		} catch (SQLException e) {
			throw new SnapBOException("Failed to update snap: " + snap, e);
		}
	}

	/**
	 * The returned snaps do not have their queue items loaded; use loadQueueItems if they are
	 * needed.
	 */
	public List<Snap> findByJobStatus(Snap.JobStatus status) throws SnapBOException {
		try {
			Dao<Snap, Integer> snapDao = this.dbHelper.getDao(Snap.class);
			return snapDao.queryForEq("job_status", status);
		} catch (SQLException e) {
			throw new SnapBOException("Failed to query for snap by job status: " + status, e);
		}
	}

	/**
	 * Runs MY_SNAPS_QUERY on the readable database and returns the live cursor, which the caller
	 * owns and must close.
	 */
	public Cursor getMySnaps() throws SnapBOException {
        AndroidCompiledStatement stmt;
		try {
			stmt = new AndroidCompiledStatement(MY_SNAPS_QUERY, this.dbHelper.getReadableDatabase(), StatementBuilder.StatementType.SELECT, false);
			Cursor cursor = stmt.getCursor();
			return cursor;
		} catch (SQLException e) {
			throw new SnapBOException("Failed to obtain work count.", e);
		}
	}

	/**
	 * Counts snaps whose status is in the workable set. The elapsed milliseconds are logged at
	 * debug level.
	 */
	public int getWorkCount() throws SnapBOException {
		int result = 0;
		long now = System.currentTimeMillis();
		try {
			Dao<Snap, Integer> snapDao = this.dbHelper.getDao(Snap.class);
			String countQueryStr = "SELECT COUNT(*) FROM snap" +
				" WHERE job_status IN (?, ?, ?, ?, ?);";
			GenericRawResults<String[]> rawResults = snapDao.queryRaw(countQueryStr, WORKABLE_STATUS_STRINGS);
			List<String[]> results = rawResults.getResults();
			if (!results.isEmpty()) {
				// NumberUtils.toInt returns 0 if the count column is null or not numeric.
				result = NumberUtils.toInt(results.get(0)[0], 0);
			}
		} catch (SQLException e) {
			throw new SnapBOException("Failed to obtain work count.", e);
		}
		now = System.currentTimeMillis() - now;
		logger.debug("getWorkCount: Finished in " + now + "ms");
		return result;
	}

	/**
	 * Counts only rows whose job_status is UPLOADING.
	 */
	public int getUploadingCount() throws SnapBOException {
		int result = 0;
		try {
			Dao<Snap, Integer> snapDao = this.dbHelper.getDao(Snap.class);
			String countQueryStr = "SELECT COUNT(*) FROM snap" +
					" WHERE job_status IN (?);";
			GenericRawResults<String[]> rawResults = snapDao.queryRaw(countQueryStr, Snap.JobStatus.UPLOADING.toString());
			List<String[]> results = rawResults.getResults();
			if (!results.isEmpty()) {
				result = NumberUtils.toInt(results.get(0)[0], 0);
			}
		} catch (SQLException e) {
			throw new SnapBOException("Failed to obtain uploading count.", e);
		}
		return result;
	}

	/**
	 * Counts every snap row regardless of status. makeRoomForNewSnap uses it to decide how many
	 * rows to trim.
	 */
	public int getCount() throws SnapBOException {
		int result = 0;
		try {
			Dao<Snap, Integer> snapDao = this.dbHelper.getDao(Snap.class);
			String countQueryStr = "SELECT COUNT(*) FROM snap";
			GenericRawResults<String[]> rawResults = snapDao.queryRaw(countQueryStr);
			List<String[]> results = rawResults.getResults();
			if (!results.isEmpty()) {
				result = NumberUtils.toInt(results.get(0)[0], 0);
			}
		} catch (SQLException e) {
			throw new SnapBOException("Failed to obtain count.", e);
		}
		return result;
	}

	/**
	 * Returns one snap in a workable status with its queue items loaded, or null when there is no
	 * work. The query has no ORDER BY, so when several rows match, the one returned is whichever
	 * the database yields first.
	 */
	public Snap getNextSnapJob() throws SnapBOException {
		Snap snap = null;

		try {
			Dao<Snap, Integer> snapDao = this.dbHelper.getDao(Snap.class);
            QueryBuilder<Snap, Integer> qb = snapDao.queryBuilder();
            Where<Snap, Integer> where = qb.where();
			where.in("job_status", WORKABLE_STATUSES);
			qb.limit(1);
            List<Snap> results = qb.query();
                if (!results.isEmpty()) {
                snap = results.get(0);
					loadQueueItems(snap);
                }
		} catch (SQLException e) {
			throw new SnapBOException("Failed to query next snap job.", e);
    }

    return snap;
}

	/**
	 * Attaches queue items from the upload queue using the stored ids. When the two ids are equal,
	 * both fields point to the same object, so a status change on one is seen through the other.
	 */
	public void loadQueueItems(Snap snap) {
		// Load up the queue items to determine job status
		if (snap.originalQueueId > 0) {
			snap.originalQueueItem = UploadQueueManager.getInstance().getById(snap.originalQueueId);
		}
		// If both ids are 0, the processed field receives whatever the original field already
		// held.
		if (snap.processedQueueId == snap.originalQueueId) {
			// Return the original if that's the case
			snap.processedQueueItem = snap.originalQueueItem;
		} else if (snap.processedQueueId > 0) {
			// Otherwise grab it from the queue
			snap.processedQueueItem = UploadQueueManager.getInstance().getById(snap.processedQueueId);
		}
	}

	/**
	 * Records each reward not already tracked and fires the unlock tracking event only for those.
	 * A reward found already tracked is logged as a warning and skipped, so repeated calls do not
	 * create duplicate rows.
	 */
	public void trackRewardPickup(final Set<Reward> rewards) throws SnapBOException {
		try {
			TransactionManager.callInTransaction(this.dbHelper.getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for (Reward reward : rewards) {
						Dao<RewardTracking, Integer> rewardTrackingDao = SnapsBO.this.dbHelper.getDao(RewardTracking.class);
						if (wasRewardPickedUp(reward)) {
							if (logger.isWarnEnabled()) {
								logger.warn("This reward pick-up has already been tracked: " + reward.getRewardDescription());
							}
						} else {
							RewardTracking rewardTracking = new RewardTracking();
							rewardTracking.rewardId = reward.getRewardId();
							rewardTracking.shared = new Date();
							rewardTracking.created = new Date();
							rewardTracking.modified = new Date();
							rewardTrackingDao.create(rewardTracking);

							// Fire tracking event for reward unlocking
							SnapbucketTracking.trackUnlocked(reward);
						}
					}
					
					return null;
				}
			});
		} catch (SQLException e) {
			throw new SnapBOException("Failed to track reward pick-ups.", e);
		}
	}
	
	/**
	 * True when at least one tracking row exists for the reward's id.
	 */
	public boolean wasRewardPickedUp(Reward reward) throws SnapBOException {
		try {
			Dao<RewardTracking, Integer> rewardTrackingDao = this.dbHelper.getDao(RewardTracking.class);
			List<RewardTracking> rewardsTracked = rewardTrackingDao.queryForEq("reward_id", reward.getRewardId());
			return rewardsTracked != null && !rewardsTracked.isEmpty();
		} catch (SQLException e) {
			throw new SnapBOException("Failed to track reward pick-ups.", e);
		}
		
	}
	
	/**
	 * Called inside startNewSnap's transaction. With 500 rows it deletes the oldest 1, and with
	 * 503 it deletes the oldest 4, leaving 499 rows so the new snap brings the total to 500. Below
	 * 500, nothing is deleted.
	 */
	private void makeRoomForNewSnap() throws SnapBOException {
		// Find out if we need to trim the database to stay around the limit.
		Cursor cursor = null;
		try {
			int snapCount = getCount();
			int removeCount = 0;
			if (snapCount >= MAX_SNAPS_IN_DB) {
				// Cleanup additional snaps up to limit
				removeCount = snapCount - MAX_SNAPS_IN_DB + 1;
			}
			if (removeCount > 0) {
				AndroidCompiledStatement stmt =
					new AndroidCompiledStatement(TRIM_TO_FIT_QUERY, this.dbHelper.getReadableDatabase(), StatementBuilder.StatementType.SELECT, false);
				// Select only the oldest snaps that exceed the limit
				stmt.setObject(0, removeCount, SqlType.INTEGER);
				cursor = stmt.getCursor();
		     	cursor.moveToFirst();
		    	while (!cursor.isAfterLast()) {
		    		int snapId = cursor.getInt(cursor.getColumnIndex("_id"));
		    		if (logger.isDebugEnabled()) {
		    			logger.debug("Removing old Snap record: snapId=" + snapId);
		    		}
		    		// Each snap is loaded fully so that remove can cancel its queue items and
		    		// delete its tags along with the row.
		    		Snap snap = getById(snapId);
		    		remove(snap);
		    		cursor.moveToNext();
		    	}
			}
		} catch (SQLException e) {
	     	throw new SnapBOException("Failed to obtain work count.", e);
		} finally {
			if (cursor != null) {
			    cursor.close();
			}
		}
	}	
	/**
	 * Builds a queue item that starts ON_HOLD, adds it to the upload queue, then reloads it by the
	 * returned URI. The reload is needed because callers read getQueueId from the stored item. The
	 * file size comes from the media store, and a media item that cannot be found aborts creation.
	 * Location fields are set only when geoData is non-null.
	 */
	private QueueItem createQueueItem(Uri mediaUri, String filename, GeoData geoData, boolean originalUpload) throws SnapBOException {
		QueueItem queueItem = new QueueItemImpl();
		queueItem.setUsername(Host.getInstance().getUsername());
		queueItem.setFilename(filename);
		queueItem.setMediaUri(mediaUri);
		queueItem.setAlbum(SnapbucketPreferenceManager.getDefaultAlbum());
		queueItem.setUploadStatus(UploadStatus.ON_HOLD);
		if (geoData != null) {
			queueItem.setGpsTime(geoData.getGpsTime());
			queueItem.setAltitude(geoData.getAltitude());
			queueItem.setLongitude(geoData.getLongitude());
			queueItem.setLatitude(geoData.getLatitude());
			queueItem.setAccuracy(geoData.getAccuracy());
		}
		try {
			MediaItem mediaItem = MediaStoreProvider.getMediaItem(Host.getInstance().getAppContext(), mediaUri);
			queueItem.setFileSize(mediaItem.getSizeBytes());
		} catch (MediaItemNotFoundException e) {
			throw new SnapBOException("Failed to get file fize: mediaUri=" + mediaUri);
		}
		// The description differs only between original and processed uploads.
		if (originalUpload) {
			queueItem.setDescription(Host.getString(R.string.share_media_description_original));
		} else {
			queueItem.setDescription(Host.getString(R.string.share_media_description_processed));
		}
		// Add the item to the upload queue and reload it from there
		Uri queueItemUri = UploadQueueManager.getInstance().add(queueItem);
		// A null URI or a failed reload both throw, so callers always receive a stored item.
		if (queueItemUri == null) {
			throw new SnapBOException("Failed to add queue item: mediaUri=" + mediaUri);
		} else {
			queueItem = UploadQueueManager.getInstance().getByUri(queueItemUri);
			if (queueItem == null) {
				throw new SnapBOException("Failed to load upload queue item: mediaUri=" + mediaUri + ", queueItemUri=" + queueItemUri);
			}
		}
		return queueItem;
	}

	/**
	 * Used after startNewSnap fails. When the processed id equals the original, the shared item is
	 * cancelled only once.
	 */
	private void cleanUpQueueRecords(Snap snap) {
		// Called with no current transaction in case there is an error when setting up queue items and storing the snap into the database
		cleanUpQueueRecord(snap.originalQueueId);
        if (snap.processedQueueId != snap.originalQueueId) {
            cleanUpQueueRecord(snap.processedQueueId);
		}
	}

	/**
	 * Non-positive ids mean no queue item was created. Any exception from the queue is logged and
	 * swallowed so that cleanup continues.
	 */
	private void cleanUpQueueRecord(int queueId) {
		if (queueId > 0) {
			try {
				UploadQueueManager.getInstance().cancel(queueId, false);
			} catch (Exception e) {
				if (logger.isErrorEnabled()) {
					logger.error("Failed to clean up and remove queue items after transaction failure.", e);
				}
			}

		}
	}

	/**
	 * Keeps the iteration order of the given services, with one name for each service.
	 */
	private Collection<String> getServiceNames(Collection<SharingService> services) {
		ArrayList<String> names = new ArrayList<>(services.size());
		for (SharingService service : services) {
			names.add(service.getServiceName());
		}
		return names;
	}

	/**
	 * Both checks must pass: the snap has a database id, and its status is still SAVED.
	 */
	private void validateSaved(Snap snap) throws SnapBOException {
		if (snap.id <= 0) {
			throw new SnapBOException("The snap record must be persisted before setting the processed image.");
		}
		if (snap.jobStatus != Snap.JobStatus.SAVED) {
			throw new SnapBOException("Illegal snap job status. Expected SAVED, found: " + snap.jobStatus);
		}
	}

	/**
	 * Retries anything not FINISHED, including items that are already ON_HOLD or failed.
	 */
	private boolean shouldRetry(QueueItem queueItem) {
		return (queueItem != null && queueItem.getUploadStatus() != UploadStatus.FINISHED);
	}
	
	/**
	 * Uses the URI's full string form, so the extension is taken from after its last dot.
	 */
	private String makeFilename(boolean original, Uri uri) {
		return makeFilename(original, uri.toString());
	}

	/**
	 * Produces the first 8 characters of an uppercase random UUID, then "-orig" if original, then
	 * the input's extension. For example, "img.jpg" as an original gives eight hex characters
	 * followed by "-orig.jpg". A name with no dot, or ending in a dot, gets no extension.
	 */
	private String makeFilename(boolean original, String filename) {
		int bufSize = 17;
		StringBuilder buffer = new StringBuilder(bufSize);
		String uuid = UUID.randomUUID().toString().toUpperCase();
		int index = filename.lastIndexOf('.');
		String ext = "";
		// The extension is kept only when a dot exists and is not the last character; the dot
		// itself is included.
		if (index > -1 && index != filename.length()-1) {
			// Retrieve the extension and its dot
			ext = filename.substring(index);
		}

		// Use the first word in the GUID as the random string
		buffer.append(uuid.substring(0, 8));

		if (original) {
			// Add the hint that this is the original
			buffer.append("-orig");
		}

		// Append the start with the extension
		buffer.append(ext);		

		return buffer.toString();
	}

	/**
	 * Generic SnapsBO exception to wrap SQLExceptions
	 *
	 */
	public static class SnapBOException extends Exception {
		private static final long serialVersionUID = -3574569996188863361L;

		/**
		 * Default constructor
		 */
		public SnapBOException() {
			super();
		}

		public SnapBOException(String message, Throwable throwable) {
			super(message, throwable);
		}

		/**
		 * Used for failures that have no underlying exception, such as a missing media item or a
		 * queue item that could not be added.
		 */
		public SnapBOException(String message) {
			super(message);
		}

		public SnapBOException(Throwable throwable) {
			super(throwable);
		}
	}
}
