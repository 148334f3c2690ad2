/*
 * Keeps the user's custom effect sets: one in-progress unsaved set held in a field, and persisted
 * sets mirrored from the app database into a Supply. init loads the database rows and must run
 * before lookups can see saved sets. Insert, update and delete each lock the supply, call the
 * database, then apply the same change to the supply and unlock in a finally block, so the supply
 * changes only after the database call returns.
 */
package com.bellazo.android.snapbucket.supplier;

import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bellazo.android.commons.utils.ResourceUtils;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.storage.ImageStorage;
import com.bellazo.android.snapbucket.supplier.factory.SetEffectCreator;
import com.bellazo.android.snapbucket.tracking.SnapbucketTracking;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains user defined collections (aka custom sets) of effects that are
 * persisted via database storage.
 */
public enum CustomSetSupplier implements EffectSupplier {
    /**
     * The single constant makes one shared instance, so its supply and unsaved set are seen by
     * every caller.
     */
    INSTANCE;

    private static final Logger logger = LoggerFactory.getLogger(CustomSetSupplier.class);

    private Supply supply = new Supply(); // Supply for persisted custom sets.

    /**
     * At most one set under construction; it lives outside the supply, findSet returns it when ids
     * match, and insertOrUpdate clears it once persisted.
     */
    private SetRecord unsavedSet;

    public void init() {
        initSavedSets();
    }

    @Override
    public Supply getSupply() {
        return supply;
    }

    /**
     * A new random UUID per call, labelled as unnamed; nothing is stored until it reaches
     * createUnsavedSetRecord.
     */
    public SetId createUnsavedSetId() {
        return new SetId(UUID.randomUUID().toString(), R.string.set_unnamed);
    }

    /**
     * Replaces any previous unsaved set without saving it; the placeholder thumbnail is swapped
     * for a real one only on insert.
     */
    public SetRecord createUnsavedSetRecord(SetId unsavedSetId) {
        setUnsavedSet(new SetRecord(unsavedSetId, new SetEffectCreator(unsavedSetId), ResourceUtils.toUri(R.drawable.prev_none)));
        return unsavedSet;
    }

    public SetRecord getUnsavedSet() {
        return unsavedSet;
    }

    public void setUnsavedSet(SetRecord unsavedSet) {
        this.unsavedSet = unsavedSet;
    }

    public int getCustomSetCount() {
        // Counts only the SETS category of the supply, so the unsaved set is excluded.
        return supply.getCount(EffectCategory.SETS);
    }

    public void deleteSet(SetId setId) {
        // Don't need to do anything with a set that was never saved.
        if (!setId.isPersisted()) {
            logger.warn("Ignoring request to delete non-persisted SetRecord: name=" + setId.getName());
        } else {
            // The lock spans lookup and delete; deleteSet(SetRecord) then locks the supply again
            // while it is still held.
            supply.lock();
            try {
                SetRecord foundSet = findSet(setId);
                if (foundSet != null && !foundSet.isSystemLocked()) {
                    deleteSet(foundSet);
                } else {
                    logger.warn("Failed to delete set, not found or is system locked: " + setId);
                }
            } finally {
                supply.unlock();
            }
        }
    }

    /**
     * Returns the persisted record, or null when the input is null or system locked, when the
     * database throws SQLException, or when update returns null; setThumb is used only to insert
     * and setName only to update.
     */
    public SetRecord insertOrUpdate(SetRecord insertOrUpdateSet, String setName, Bitmap setThumb) {
        SetRecord persistedSet = null;

        if (insertOrUpdateSet != null && !insertOrUpdateSet.isSystemLocked()) {
            // Captured first so the old supply entry can be removed by this key even if the stored
            // record comes back with a different id.
            SetId oldSetId = insertOrUpdateSet.getSetId();
            supply.lock();
            try {
                /*
                 * Insert or update non-null SetRecord. The supply is locked
                 * while performing the database transaction so that no other
                 * thread can modify supply state.
                 */
                if (!insertOrUpdateSet.isPersisted()) {
                    // Create preview thumb image from the supplied bitmap
                    assignPreviewThumb(insertOrUpdateSet, setThumb);
                    SnapbucketApp.getInstance().getDatabase().insert(insertOrUpdateSet);
                    persistedSet = insertOrUpdateSet;
                    SnapbucketTracking.event("set_saved");
                } else {
                    persistedSet = SnapbucketApp.getInstance().getDatabase().update(insertOrUpdateSet.getSetId(), setName);
                    SnapbucketTracking.event("set_updated");
                }

                // Updates the supply with the new or updated SetRecord
                if (persistedSet != null) {
                    // Clear the unsaved set only if it is the one that was persisted.
                    if (unsavedSet != null && unsavedSet.getId().equals(oldSetId)) {
                        unsavedSet = null;
                    }

                    // Replace the old entry in the supply.
                    supply.remove(oldSetId.getEffectCategory(), oldSetId);
                    supply.set(oldSetId.getEffectCategory(), persistedSet.getId(), persistedSet);
                    logger.debug("Registry updated with SetRecord change: id=" + persistedSet.getId());
                }
            } catch (SQLException e) {
                logger.error("Failed to insert or update SetRecord: id=" + oldSetId.getDatabaseId() + ", name=" + oldSetId.getName(), e);
            } finally {
                supply.unlock();
            }
        } else {
            logger.warn("Ignoring request to modify SystemLocked SetRecord: name="
                    + (insertOrUpdateSet != null ? insertOrUpdateSet.getName() : null));
        }

        return persistedSet; // May be null if the transaction failed.
    }

    /**
     * Scales to 60 by 60, saves as PNG, and points the record at the saved file, or at a fallback
     * drawable when saving returns null.
     */
    private void assignPreviewThumb(SetRecord setRecord, Bitmap setThumb) {
        // Assign bitmap file as a preview thumbnail image.
        final int previewWidth = 60;
        final int previewHeight = 60;
        final boolean high = true; // High-quality filtering.
        Bitmap resizeBits = Bitmap.createScaledBitmap(setThumb, previewWidth, previewHeight, high);

        // Save set preview thumbnail.
        Uri previewThumbUri = ImageStorage.getInstance().savePreviewThumb(resizeBits, Bitmap.CompressFormat.PNG, 100);

        // Clean up any temporarily held bitmap objects.
        if (resizeBits != setThumb) {
            resizeBits.recycle();
            System.gc();
        }

        if (previewThumbUri != null) {
            logger.debug("Custom set preview generated: " + previewThumbUri);
            setRecord.setThumbnailUri(previewThumbUri);
        } else {
            logger.error("Custom set preview generation failed, using fallback image.");
            setRecord.setThumbnailUri(ResourceUtils.toUri(R.drawable.missing));
        }
    }

    public void deleteSet(SetRecord setRecord) {
        // Cannot delete system locked SetRecords.
        if (setRecord.isSystemLocked()) {
            logger.error("System locked records cannot be deleted: " + setRecord);
        } else {
            supply.lock();
            try {
                Uri setThumbUri = setRecord.getThumbnailUri();
                SetId setId = setRecord.getSetId();
                // The database delete runs first, so an SQLException leaves the supply entry and
                // the thumbnail file in place.
                SnapbucketApp.getInstance().getDatabase().delete(setRecord);
                supply.remove(setId.getEffectCategory(), setId);
                ImageStorage.getInstance().deletePreviewThumb(setThumbUri);
                SnapbucketTracking.event("set_deleted");
            } catch (SQLException e) {
                logger.error("Failed to save SetRecord.", e);
            } finally {
                supply.unlock();
            }
        }
    }

    /*
     * Loads the custom sets stored in the database into the supply.
     */
    private void initSavedSets() {
        // Every loaded row is filed under SETS, whatever category its own id carries.
        final EffectCategory category = EffectCategory.SETS;
        supply.lock();
        try {
            Set<SetRecord> allSets = SnapbucketApp.getInstance().getDatabase().getAll();
            if (allSets != null) {
                for (SetRecord set : allSets) {
                    supply.set(category, set.getId(), set);
                }
            }
        } catch (SQLException e) {
            logger.error("Failed to load custom sets.", e);
        } finally {
            supply.unlock();
        }
    }

    @Override
    public EffectRecord findEffect(String effectUuid) {
        return supply.findEffect(effectUuid);
    }

    @Override
    public EffectRecord findEffect(EffectId effectId) {
        return supply.findEffect(effectId);
    }

    // Returns in-progress unsaved SetRecord or a persisted SetRecord.
    @Override
    public SetRecord findSet(SetId setId) {
        // The unsaved set takes precedence over a supply entry with an equal id.
        return unsavedSet != null && unsavedSet.getId().equals(setId) ? unsavedSet : (SetRecord) supply.findEffect(setId);
    }

    @Override
    public SetRecord findRegisteredSetByComponents(List<EffectId> setEffects) {
        return supply.findRegisteredSetByComponents(setEffects);
    }

}
