/*
 * Lookup contract for a source of effects; CustomSetSupplier answers it from its Supply and, for
 * sets, its unsaved set.
 */
package com.bellazo.android.snapbucket.supplier;

import java.util.List;

public interface EffectSupplier {

    Supply getSupply();

    EffectRecord findEffect(String uuid);

    EffectRecord findEffect(EffectId effectId);

    SetRecord findSet(SetId setId);

    SetRecord findRegisteredSetByComponents(List<EffectId> setEffectIds);

}
