/*
 * Merges the effect registries of several member suppliers into one master Supply and answers
 * effect, set and reward lookups from it. init registers the placeholder, default and custom-set
 * suppliers, ranks them and copies their supplies into the master in rank order. Each getSupply
 * call checks whether any member supply is dirty. If one is, it resets the master, drops the
 * cached rewards and copies every member again. Lookups query the master first; the EffectId,
 * SetId and component-list forms then fall back to asking each member in list order while holding
 * suppliersLock.
 */
package com.bellazo.android.snapbucket.supplier;

import android.graphics.Bitmap;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.image.effects.ImageEffect;
import com.bellazo.android.commons.image.effects.pb.NonEffect;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.gaming.Reward;
import com.bellazo.android.snapbucket.gaming.RewardSource;
import com.bellazo.android.snapbucket.storage.ImageStorage;
import com.bellazo.android.snapbucket.supplier.factory.SimpleEffectCreator;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum MasterEffectSupplier implements EffectSupplier, RewardSource {
    INSTANCE;

    private static final Logger logger = LoggerFactory.getLogger(MasterEffectSupplier.class);

    /**
     * Placeholder "no effect" IDs, one per category plus one set; NonEffectSupplier registers all
     * five and isNonEffect recognizes them by UUID alone.
     */
    public static final SetId NON_SET =
            new SetId("9982ed44-cfd2-45b4-bf55-85a3114d64af", R.string.non_effect);

    public static final EffectId NON_EFFECT_FILTERS =
            new EffectId("edc68c13-337a-49c5-89cf-678b8c7bc3ff", EffectCategory.FILTERS, R.string.non_effect);

    public static final EffectId NON_EFFECT_EFFECTS =
            new EffectId("e624eb29-75fc-4dd4-add6-93144ac9807d", EffectCategory.EFFECTS, R.string.non_effect);

    public static final EffectId NON_EFFECT_VIGNETTES =
            new EffectId("53955ff3-93c3-4eb8-bfab-61f45dc80605", EffectCategory.VIGNETTES, R.string.non_effect);

    public static final EffectId NON_EFFECT_FRAMES =
            new EffectId("79d4cfb1-e94c-4bc7-90e3-3e3b79e91da5", EffectCategory.FRAMES, R.string.non_effect);

    /**
     * Set only after the first initSupply completes; a second init call just logs a warning, so
     * members are not added or copied twice.
     */
    private boolean initialized;
    /**
     * Cache of reward-bearing records, built lazily by getRewards. The soft reference lets the
     * garbage collector drop it under memory pressure, and rebuildSupply replaces it with an empty
     * reference so the next call recomputes it.
     */
    private SoftReference<Set<Reward>> rewardsRef = new SoftReference<Set<Reward>>(null);
    /**
     * Rank per supplier class, read by EffectSupplierComparator; lower ranks come earlier in the
     * list and are copied into the master first.
     */
    final private HashMap<Class<? extends EffectSupplier>, Integer> supplierOrder =
            new HashMap<Class<? extends EffectSupplier>, Integer>();
    final private Supply supply = new Supply();
    final private Lock suppliersLock = new ReentrantLock();

    /**
     * Member suppliers, guarded by suppliersLock; initSupply re-sorts this list in place by rank.
     */
    final private List<EffectSupplier> suppliers = new ArrayList<EffectSupplier>();
    final private NonEffectSupplier nonEffectSupplier = new NonEffectSupplier();

    /**
     * Each member is initialized before it is added, so its supply already holds its records when
     * initSupply copies them. The ranks must be in place before initSupply sorts.
     */
    public void init() {
        if (initialized) {
            logger.warn("Already initialized.");
            return;
        }

        nonEffectSupplier.init();
        addSupplier(nonEffectSupplier);

        DefaultEffectSupplier.INSTANCE.init();
        addSupplier(DefaultEffectSupplier.INSTANCE);

        CustomSetSupplier.INSTANCE.init();
        addSupplier(CustomSetSupplier.INSTANCE);

        supplierOrder.put(NonEffectSupplier.class, 1);
        supplierOrder.put(DefaultEffectSupplier.class, 2);
        supplierOrder.put(CustomSetSupplier.class, 3);

        initSupply();

        initialized = true;
    }

    //-- Business methods (EffectSupplier implementation) --//

    @Override
    public SetRecord findRegisteredSetByComponents(List<EffectId> setComponents) {
        // When the master has no match, each member is asked in its current order and the first
        // non-null answer wins; the result is null if none matches.
        SetRecord setRecord = getSupply().findRegisteredSetByComponents(setComponents);

        if (setRecord == null) {
            suppliersLock.lock();
            try {
                for (EffectSupplier supplier : suppliers) {
                    setRecord = supplier.findRegisteredSetByComponents(setComponents);
                    if (setRecord != null) {
                        break;
                    }
                }
            } finally {
                suppliersLock.unlock();
            }
        }

        return setRecord;
    }

    @Override
    public EffectRecord findEffect(String uuid) {
        // Reads the master Supply after the dirty check and rebuild that getSupply performs,
        // without asking the members.
        return getSupply().findEffect(uuid);
    }

    /**
     * Same master-then-members lookup as findRegisteredSetByComponents, so an ID that a member
     * knows but the master copy lacks is still resolved.
     */
    @Override
    public EffectRecord findEffect(EffectId effectId) {
        EffectRecord effectRecord = getSupply().findEffect(effectId);

        // If the EffectRecord hasn't been found, search in the effect suppliers too
        if (effectRecord == null) {
            suppliersLock.lock();
            try {
                for (EffectSupplier supplier : suppliers) {
                    effectRecord = supplier.findEffect(effectId);
                    if (effectRecord != null) {
                        break;
                    }
                }
            } finally {
                suppliersLock.unlock();
            }
        }

        return effectRecord;
    }

    /**
     * Looks up the given set ID, returning the corresponding SetRecord, if found.
     *
     * @param setId the set ID being looked up
     * @return the SetRecord, if found, otherwise null
     */
    @Override
    public SetRecord findSet(SetId setId) {
        // The cast assumes that whatever is registered under a SetId is a SetRecord; any other
        // record type there would raise ClassCastException.
        SetRecord setRecord = (SetRecord) getSupply().findEffect(setId);

        if (setRecord == null) {
            suppliersLock.lock();
            try {
                for (EffectSupplier supplier : suppliers) {
                    setRecord = supplier.findSet(setId);
                    if (setRecord != null) {
                        break;
                    }
                }
            } finally {
                suppliersLock.unlock();
            }
        }

        return setRecord;
    }

    /**
     * Only the master supply is searched; unlike findSet, there is no fallback to the members.
     */
    public SetRecord findSetByName(String setName) {
        return getSupply().findSetByName(setName);
    }

    @Override
    public Supply getSupply() {
        // The dirty check and rebuild happen while the master supply's lock is held. The same
        // master instance is returned whether or not it was rebuilt.
        supply.lock();

        try {
            if (isDirty()) {
                rebuildSupply();
            }
        } finally {
            supply.unlock();
        }

        return supply;
    }

    //-- Getters and Setters --//

    /* (non-Javadoc)
  * @see com.bellazo.android.snapbucket.gaming.RewardSource#getRewards()
  */
    @Override
    public Collection<Reward> getRewards() {
        // getSupply runs first, so any pending rebuild, which also empties the reward cache,
        // happens before the cache is read.
        final Supply supply = getSupply();
        supply.lock();
        try {
            Set<Reward> rewards;
            rewards = rewardsRef.get();
            if (rewards != null) {
                return rewards;
            }

            // The new set is cached before it is filled, and both happen under the supply lock. It
            // keeps categories in EffectCategory.values() order and, within each, the registry's
            // iteration order. Only records with at least one reward rule are added, and callers
            // receive the cached set itself.
            rewards = new LinkedHashSet<Reward>();
            rewardsRef = new SoftReference<Set<Reward>>(rewards);

            for (EffectCategory category : EffectCategory.values()) {
                final Map<EffectId, EffectRecord> registry = supply.getReadOnlyCopy(category);
                for (EffectRecord effectRecord : registry.values()) {
                    if (!effectRecord.getRewardRules().isEmpty()) {
                        rewards.add(effectRecord);
                    }
                }
            }
            return rewards;
        } finally {
            supply.unlock();
        }

    }

    /**
     * Members equal to one already listed are ignored. A new member's records reach the master
     * only on the next rebuild, which getSupply starts when any member supply, this one included,
     * reports dirty.
     */
    public void addSupplier(EffectSupplier supplier) {
        suppliersLock.lock();
        try {
            if (!suppliers.contains(supplier)) {
                suppliers.add(supplier);
            }
        } finally {
            suppliersLock.unlock();
        }
    }

    /**
     * Nothing is marked dirty here, so the removed member's records stay in the master until some
     * other change triggers a rebuild.
     */
    public void removeSupplier(EffectSupplier supplier) {
        suppliersLock.lock();
        try {
            suppliers.remove(supplier);
        } finally {
            suppliersLock.unlock();
        }
    }

    /**
     * Delegates to the UUID comparison in NonEffectSupplier.
     */
    public boolean isNonEffect(EffectId effectId) {
        return nonEffectSupplier.isNonEffect(effectId);
    }


    //-- Helper methods --//

    private void rebuildSupply() {
        // Takes suppliersLock before the supply lock, the same order initSupply uses.
        suppliersLock.lock();
        supply.lock();

        try {
            logger.debug("Rebuilding master effect registry.");
            supply.reset();
            // The reward cache is dropped because it was built from the records being reset.
            rewardsRef = new SoftReference<Set<Reward>>(null);
            initSupply();
        } finally {
            suppliersLock.unlock();
            supply.unlock();
        }

    }

    /**
     * Copies each member's supply into the master in rank order while holding that member's own
     * lock. It then clears the member's dirty flag so isDirty stops reporting it, and clears the
     * master's flag last.
     */
    private void initSupply() {
        suppliersLock.lock();
        supply.lock();
        try {
            // Sort the suppliers as defined in the supplierOrder data structure
            Collections.sort(suppliers, new EffectSupplierComparator());

            for (EffectSupplier imageEffectSupplier : suppliers) {
                // This local shadows the field: below, this.supply is the master and supply is the
                // member's.
                final Supply supply = imageEffectSupplier.getSupply();
                supply.lock();
                try {
                    this.supply.copyFrom(supply);
                    imageEffectSupplier.getSupply().clearDirty();
                } finally {
                    imageEffectSupplier.getSupply().unlock();
                }
            }
            this.supply.clearDirty();
        } finally {
            suppliersLock.unlock();
            supply.unlock();
        }
    }

    /**
     * Checks whether any of the comprised suppliers' registries is dirty.
     *
     * @return true if any of the comprised suppliers has dirty data, otherwise false
     */
    private boolean isDirty() {
        // Only member flags are consulted, never the master's own dirty flag. The loop stops at
        // the first dirty member.
        suppliersLock.lock();
        try {
            for (EffectSupplier supplier : suppliers) {
                if (supplier.getSupply().isDirty()) {
                    logger.debug("Detected dirty supplier. Marking master registry as dirty: " +
                            supplier.getClass().getSimpleName());
                    return true;
                }
            }
            return false;
        } finally {
            suppliersLock.unlock();
        }
    }

    /**
     * Renders previews only for the SETS and FILTERS categories, each applied to the same
     * drawable; a category whose registry map is null is skipped.
     */
    public void generatePreviewPics(ImageStorage imageStorage) {
        final Supply effectRegistryView = getSupply();
        effectRegistryView.lock();
        try {
            Map<EffectId, EffectRecord> registry = effectRegistryView.getReadOnlyCopy(EffectCategory.SETS);
            if (registry != null) {
                generateRegistryPreviewPics(registry, imageStorage, R.drawable.dog);
            }
            registry = effectRegistryView.getReadOnlyCopy(EffectCategory.FILTERS);
            if (registry != null) {
                generateRegistryPreviewPics(registry, imageStorage, R.drawable.dog);
            }
        } finally {
            effectRegistryView.unlock();
        }
    }


    private void generateRegistryPreviewPics(Map<EffectId, EffectRecord> registry,
                                             ImageStorage imageStorage, int previewPicResId) {
        Bitmap newBitmap, bitmap;

        for (Map.Entry<EffectId, EffectRecord> effectRecordEntry : registry.entrySet()) {
            EffectId effectId = effectRecordEntry.getKey();
            final String name = effectId.getName();
            EffectRecord effectRecord = effectRecordEntry.getValue();

            if (isNonEffect(effectId)) {
                continue;
            }

            // Placeholder IDs were skipped above, so no preview is written for them. Each effect
            // is created at the source bitmap's size and then applied to it.
            bitmap = Host.getBitmap(previewPicResId);
            ImageEffect effect = effectRecord.getEffectCreator().create(bitmap.getWidth(), bitmap.getHeight());
            newBitmap = effect.applyEffect(bitmap);
            // Apostrophes, hyphens, spaces, slashes and ampersands become underscores and the
            // result is lowercased, so an effect named Black & White is saved as
            // prev_black___white.png.
            String destFilename = "prev_" + name.replace('\'', '_')
                    .replace('-', '_')
                    .replace(' ', '_')
                    .replace('\'', '_')
                    .replace('/', '_')
                    .replace('&', '_')
                    .toLowerCase() +
                    ".png";
            imageStorage.saveSomewhere(destFilename,
                    newBitmap,
                    Bitmap.CompressFormat.PNG,
                    100);

            // Only a distinct output bitmap is recycled; when the effect returns its input, the
            // bitmap from Host.getBitmap is left alone.
            if (newBitmap != bitmap) {
                newBitmap.recycle();
                System.gc();
            }
        }
    }


    /**
     * Member supplier holding only the five placeholder records; its class has rank 1, the lowest
     * of the three ranked classes.
     */
    private static class NonEffectSupplier implements EffectSupplier {

        private Supply supply = new Supply();

        public NonEffectSupplier() {

        }

        /**
         * Every placeholder uses a NonEffect creator and the same prev_none preview drawable.
         */
        public void init() {
            supply.register(NON_EFFECT_FILTERS,
                    new SimpleEffectCreator(NonEffect.class),
                    R.drawable.prev_none);

            supply.register(NON_EFFECT_EFFECTS,
                    new SimpleEffectCreator(NonEffect.class),
                    R.drawable.prev_none);

            supply.register(NON_EFFECT_VIGNETTES,
                    new SimpleEffectCreator(NonEffect.class),
                    R.drawable.prev_none);

            supply.register(NON_EFFECT_FRAMES,
                    new SimpleEffectCreator(NonEffect.class),
                    R.drawable.prev_none);

            supply.register(NON_SET,
                    new SimpleEffectCreator(NonEffect.class),
                    R.drawable.prev_none);
        }

        /**
         * Matches by UUID alone, so any EffectId carrying one of the five placeholder UUIDs
         * counts, whatever its category or name.
         */
        public boolean isNonEffect(EffectId effectId) {
            return (NON_SET.getUuid().equals(effectId.getUuid()) ||
                    NON_EFFECT_FILTERS.getUuid().equals(effectId.getUuid()) ||
                    NON_EFFECT_EFFECTS.getUuid().equals(effectId.getUuid()) ||
                    NON_EFFECT_VIGNETTES.getUuid().equals(effectId.getUuid()) ||
                    NON_EFFECT_FRAMES.getUuid().equals(effectId.getUuid()));
        }


        @Override
        public EffectRecord findEffect(String uuid) {
            return supply.findEffect(uuid);
        }


        @Override
        public EffectRecord findEffect(EffectId effectId) {
            return supply.findEffect(effectId);
        }


        @Override
        public SetRecord findRegisteredSetByComponents(List<EffectId> setComponents) {
            return supply.findRegisteredSetByComponents(setComponents);
        }


        @Override
        public SetRecord findSet(SetId setCombination) {
            return (SetRecord) supply.findEffect(setCombination);
        }


        @Override
        public Supply getSupply() {
            return supply;
        }
    }

    /**
     * Classes missing from supplierOrder get -1 and so sort before the ranked ones.
     * Collections.sort is stable, so suppliers with equal rank keep their insertion order.
     */
    private class EffectSupplierComparator implements Comparator<EffectSupplier> {
        /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */

        @Override
        public int compare(EffectSupplier objA, EffectSupplier objB) {
            Integer orderValueA = supplierOrder.get(objA.getClass());
            Integer orderValueB = supplierOrder.get(objB.getClass());

            if (orderValueA == null) {
                orderValueA = -1;
            }
            if (orderValueB == null) {
                orderValueB = -1;
            }

            return orderValueA.compareTo(orderValueB);
        }

    }

}
