/*
 * Describes one effect: its id, thumbnail location, the creator that builds it, and the reward
 * state used through the Reward interface. A record is reward locked until its rules unlock it,
 * and CustomSetSupplier refuses to change or delete system locked records. equals and hashCode
 * cover every field, unlike EffectId, which ignores the name.
 */
package com.bellazo.android.snapbucket.supplier;

import android.content.ContentResolver;
import android.net.Uri;

import com.bellazo.android.commons.Host;
import com.bellazo.android.snapbucket.gaming.Reward;
import com.bellazo.android.snapbucket.gaming.RewardRule;
import com.bellazo.android.snapbucket.supplier.factory.EffectCreator;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EffectRecord implements Reward {

    private static final Logger logger = LoggerFactory.getLogger(EffectRecord.class);

    private EffectId id; // Identifies the effect.
    private Uri thumbnailUri; // Location of the effect's thumbnail.

    private EffectCreator effectCreator; // Creates the effect.
    /**
     * Starts empty; setRewardRules can replace it with any collection, and hasRewards also treats
     * null as having no rules.
     */
    private Collection<RewardRule> rewardRules = new ArrayList<RewardRule>();
    /**
     * A string resource id, zero until set; getRewardDescription resolves it through the app
     * context on each call.
     */
    private int rewardDescription; // String resource describing how to unlock the effect
    private boolean rewardLocked; // Locked until Reward Rules are satisfied.
    /**
     * Not checked here; CustomSetSupplier reads it before inserting, updating or deleting a set.
     */
    private boolean systemLocked; // Prevents modification or deletion of the record.
    /**
     * Holds the rule recorded as having unlocked the effect; stays null until setUnlocker is
     * called.
     */
    private RewardRule unlocker; // Set when RewardRule satisfied.

    public EffectRecord(EffectId id, EffectCreator effectCreator, Uri thumbnailUri) {
        this.id = id;
        this.effectCreator = effectCreator;
        this.thumbnailUri = thumbnailUri;
    }

    public void setId(EffectId id) {
        this.id = id;
    }

    public EffectId getId() {
        return id;
    }

    public void setEffectCreator(EffectCreator effectCreator) {
        this.effectCreator = effectCreator;
    }

    public EffectCreator getEffectCreator() {
        return effectCreator;
    }

    public void setThumbnailUri(Uri thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }

    public Uri getThumbnailUri() {
        return thumbnailUri;
    }

    /**
     * Opens the thumbnail through the given content resolver; the caller must close the stream,
     * and an unreadable location raises FileNotFoundException.
     */
    public InputStream getThumbnailInputStream(ContentResolver contentResolver) throws FileNotFoundException {
        return contentResolver.openInputStream(thumbnailUri);
    }

    @Override
    public String getRewardId() {
        // Joins name and UUID with a hyphen; for name Warm and UUID abc the id is Warm-abc, and a
        // null name gives null-abc.
        return String.format("%1$s-%2$s", getId().getName(), getId().getUuid());
    }

    public void setRewardRules(Collection<RewardRule> rewardRules) {
        this.rewardRules = rewardRules;
    }

    @Override
    public Collection<RewardRule> getRewardRules() {
        return rewardRules;
    }

    public boolean hasRewards() {
        return rewardRules != null && !rewardRules.isEmpty();
    }

    public void addRewardRule(RewardRule rewardRule) {
        this.rewardRules.add(rewardRule);
    }

    /**
     * Shortcut for getId().getName().
     */
    public String getName() {
        return id.getName();
    }

    public void removeRewardRule(RewardRule rewardRule) {
        this.rewardRules.remove(rewardRule);
    }

    @Override
    public String getRewardDescription() {
        return Host.getInstance().getAppContext().getString(rewardDescription);
    }

    public void setRewardDescription(int rewardDescription) {
        this.rewardDescription = rewardDescription;
    }

    /**
     * True only when unlocked and at least one rule exists, so an unlocked record without rules
     * does not count as rewarded.
     */
    public boolean wasRewarded() {
        return !rewardLocked && !rewardRules.isEmpty();
    }

    @Override
    public void setUnlocker(RewardRule unlocker) {
        this.unlocker = unlocker;
    }

    @Override
    public RewardRule getUnlocker() {
        return unlocker;
    }

    @Override
    public void setRewardLocked(boolean rewardLocked) {
        this.rewardLocked = rewardLocked;
    }

    @Override
    public boolean isRewardLocked() {
        return rewardLocked;
    }

    public void setSystemLocked(boolean systemLocked) {
        this.systemLocked = systemLocked;
    }

    public boolean isSystemLocked() {
        return systemLocked;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean equal = false;

        if (obj == null) {
            equal = false;
        } else if (obj == this) {
            equal = true;
        } else {
            if (obj.getClass() != getClass()) {
                equal = false;
            } else {
                EffectRecord rhs = (EffectRecord) obj;
                equal = new EqualsBuilder()
                        .append(id, rhs.id)
                        .append(thumbnailUri, rhs.thumbnailUri)
                        .append(effectCreator, rhs.effectCreator)
                        .append(rewardRules, rhs.rewardRules)
                        .append(unlocker, rhs.unlocker)
                        .append(rewardLocked, rhs.rewardLocked)
                        .append(systemLocked, rhs.systemLocked)
                        .append(rewardDescription, rhs.rewardDescription)
                        .isEquals();
            }
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so changing any of them while the record sits in a
        // hash-based collection changes its hash.
        return new HashCodeBuilder(4157, 7109)
                .append(id)
                .append(thumbnailUri)
                .append(effectCreator)
                .append(rewardRules)
                .append(unlocker)
                .append(rewardLocked)
                .append(systemLocked)
                .append(rewardDescription)
                .toHashCode();
    }

    @Override
    public String toString() {
        // rewardDescription appears as the raw resource id, not the resolved string.
        return new ToStringBuilder(this)
                .append("id", getId())
                .append("thumbnailUri", getThumbnailUri())
                .append("effectCreator", getEffectCreator())
                .append("rewardRules", getRewardRules())
                .append("unlocker", getUnlocker())
                .append("rewardLocked", isRewardLocked())
                .append("systemLocked", isSystemLocked())
                .append("rewardDescription", rewardDescription)
                .toString();
    }

}
