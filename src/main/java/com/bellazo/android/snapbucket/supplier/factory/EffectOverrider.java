/*
 * Declares a single lookup that, given a SetId, returns a map from EffectId to EffectCreator.
 */
package com.bellazo.android.snapbucket.supplier.factory;

import com.bellazo.android.snapbucket.supplier.EffectId;
import com.bellazo.android.snapbucket.supplier.SetId;

import java.util.Map;

public interface EffectOverrider {
	public Map<EffectId, EffectCreator> getEffectOverrides(SetId setId);
}
