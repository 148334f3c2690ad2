package com.bellazo.android.snapbucket.supplier;

import android.net.Uri;

import com.bellazo.android.snapbucket.supplier.factory.EffectCreator;

/**
 * Describes an effect set.
 */
public class SetRecord extends EffectRecord {
    public SetRecord(SetId setId, EffectCreator effectCreator, Uri thumbnailUri) {
        super(setId, effectCreator, thumbnailUri);
    }

    /**
     * Returns the underlying effect ID cast to a set ID.
     *
     * @return the set ID per the underlying effect-record ID
     */
    public SetId getSetId() {
        // Throws ClassCastException if the record was built around an id that is not a SetId.
        return (SetId) getId();
    }

    public long getDatabaseId() {
        // Returns -1 with no id, the same value that marks an unsaved set.
        return getSetId() != null? getSetId().getDatabaseId() : -1l;
    }

    public boolean isPersisted() {
        return getSetId() != null && getSetId().isPersisted();
    }


    public boolean hasPromoComponent() {
    	// Never reports a promo component.
    	return false;
    }

}
