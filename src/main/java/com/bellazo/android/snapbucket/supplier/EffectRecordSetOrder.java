/*
 * Sorts effect records by the declaration order of their id's category, SETS first and FRAMES
 * last; records in one category compare equal.
 */
package com.bellazo.android.snapbucket.supplier;

import java.util.Comparator;

public class EffectRecordSetOrder implements Comparator<EffectRecord> {
    @Override
    public int compare(EffectRecord object1, EffectRecord object2) {
        Integer ordinal1 = object1.getId().getEffectCategory().ordinal();
        Integer ordinal2 = object2.getId().getEffectCategory().ordinal();
        return ordinal1.compareTo(ordinal2);
    }
}
