/*
 * Sorts effect ids by the declaration order of their categories, SETS first and FRAMES last; ids
 * in one category compare equal.
 */
package com.bellazo.android.snapbucket.supplier;

import java.util.Comparator;

public class EffectIdSetOrder implements Comparator<EffectId> {
    @Override
    public int compare(EffectId object1, EffectId object2) {
        Integer ordinal1 = object1.getEffectCategory().ordinal();
        Integer ordinal2 = object2.getEffectCategory().ordinal();
        return ordinal1.compareTo(ordinal2);
    }
}
