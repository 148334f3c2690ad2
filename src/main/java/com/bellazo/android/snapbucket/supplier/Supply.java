package com.bellazo.android.snapbucket.supplier;

import com.bellazo.android.commons.utils.ResourceUtils;
import com.bellazo.android.snapbucket.gaming.RewardRule;
import com.bellazo.android.snapbucket.supplier.factory.EffectCreator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository of all the effects.
 */
public class Supply {
	private static final Logger logger = LoggerFactory.getLogger(Supply.class);

	/**
	 * Reentrant, so a thread holding lock() can still call the methods below, which take the same
	 * lock again.
	 */
	private Lock supplyLock = new ReentrantLock(); 
	
	/**
	 * Map of maps indexed by category, then ID.
	 */
	private Map<EffectCategory, Map<EffectId, EffectRecord>> supply;

	/**
	 * Set when the supply is changed. As this can be reset at any time,
	 * only clear DIRTY when you're able to save the data in a thread safe way.
	 */
	private boolean dirty = true;
	
	public Supply() {
		// LinkedHashMap keeps categories in enum declaration order, so findEffect(String) always
		// scans them in that order. The initial capacity is the number of categories.
		supply = new LinkedHashMap<EffectCategory, Map<EffectId, EffectRecord>>(
				EffectCategory.values().length);
		// Puts an empty map under every category. Most methods call supply.get(category) without a
		// null check and rely on this.
		reset();
	}

	/**
	 * Blocks the calling thread until this can be locked. This is really only 
	 * required when, for example, iterating across {@link #getReadOnlyCopy(com.bellazo.android.snapbucket.supplier.EffectCategory)}
	 * data.
	 */
	public void lock() {
		supplyLock.lock();
	}
	/**
	 * Unlocks this object using the native {@link java.util.concurrent.locks.ReentrantLock} mechanisms.
	 * See {@link #lock()}
	 */
	public void unlock() {
		supplyLock.unlock();
	}
	
	public boolean isDirty() {
		return dirty;
	}
	
	public void invalidate() {
		this.dirty = true;
	}
	public void clearDirty() {
		this.dirty = false;
	}
	
	/**
	 * The returned map is a live view of the category map, not a snapshot. The lock only covers
	 * creating the view, so hold lock()/unlock() while iterating it.
	 */
	public Map<EffectId, EffectRecord> getReadOnlyCopy(EffectCategory category) {
		supplyLock.lock();
		try {
			return Collections.unmodifiableMap(supply.get(category));	
		} finally {
			supplyLock.unlock();
		}
	}
	
	public int getCount(EffectCategory category) {
		supplyLock.lock();
		try {
			// Counts the category's current entries; a category never registered into still has an
			// empty map and gives 0.
			return supply.get(category).size();
		} finally {
			supplyLock.unlock();
		}
	}
	
	public void set(EffectCategory category, EffectId id, EffectRecord record) {
		supplyLock.lock();
		try {
			supply.get(category).put(id, record);
			dirty = true;
		} finally {
			supplyLock.unlock();
		}
	}

	/**
	 * Copies the contents of the Supply object parameter into this object's data,
	 * replacing entries with the same ID. Note this is not necessarily a deep copy --
	 * for example, the Collections in SetRecord are simply copied to the new list
	 * rather than cloned. 
	 * @param supply
	 */
	public void copyFrom(Supply supply) {
		supplyLock.lock();
		// Both locks are held for the whole copy. The source's getReadOnlyCopy relocks its own
		// lock, which works because the lock is reentrant. Copying a Supply into itself works for
		// the same reason.
		supply.lock();
		try {
			for(EffectCategory category : EffectCategory.values()) {
				this.supply.get(category).putAll(supply.getReadOnlyCopy(category));
			}
			dirty = true;
		} finally {
			supplyLock.unlock();
			supply.unlock();
		}
	}
	
	public void reset() {
		supplyLock.lock();
		try {	
			supply.clear();
			for(EffectCategory category : EffectCategory.values()) {
				supply.put(category, new LinkedHashMap<EffectId, EffectRecord>());
			}
			dirty = true;
		} finally {
			supplyLock.unlock();
		}
	}

	public void remove(EffectCategory category, EffectId id) {
		supplyLock.lock();
		try {
			supply.get(category).remove(id);
			dirty = true;
		} finally {
			supplyLock.unlock();
		}
	}
	
	public void register(EffectId effectId,
			EffectCreator creator, int thumbnail) {
		// Registers with no reward rule and a reward description of -1.
		register(effectId, creator, thumbnail, (RewardRule) null, -1);
	}

	public void register(EffectId effectId,
			EffectCreator creator, int thumbnail, RewardRule rewardRule,
			int rewardDescr) {
		// Stays null when there is no rule, so setRewardRules is skipped and the record keeps its
		// own default.
		Collection<RewardRule> rewardRules = null;
		if (rewardRule != null) {
			rewardRules = new ArrayList<RewardRule>();
			rewardRules.add(rewardRule);
		}
		register(effectId, creator, thumbnail, rewardRules, rewardDescr);
	}
	
	public void register(EffectId effectId, EffectCreator creator, int thumbnail, Collection<RewardRule> rewardRules, int rewardDescr) {
		supplyLock.lock();
		try {
			dirty = true;
			EffectRecord record;
			
			// findSetByName and findRegisteredSetByComponents cast every SETS entry to SetRecord
			// and every SETS key to SetId.
			if ( effectId instanceof SetId) {
				record = new SetRecord((SetId) effectId, creator, ResourceUtils.toUri(thumbnail));	
			} else {
				record = new EffectRecord(effectId, creator, ResourceUtils.toUri(thumbnail));				
			}
			
			if (rewardRules != null) {
				record.setRewardRules(rewardRules);
			}
			
			record.setRewardDescription(rewardDescr);
			// An existing record with an equal ID is replaced.
			supply.get(effectId.getEffectCategory()).put(effectId, record);
		} finally {
			supplyLock.unlock();
		}//end try/finally
	}

	public boolean hasEffect(EffectId id) {
		return findEffect(id) != null;
	}
	
	
	/**
	 * Finds an EffectRecord matching the uuid parameter. As EffectRecords
	 * coming directly from this object and not a deep copy, <b>THIS SHOULD
	 * ONLY BE USED FOR READ OPERATIONS</b>.
	 *
	 * @param uuid
	 * @return The EffectRecord matched, null if not found or uuid is null
	 */
	public EffectRecord findEffect(String uuid) {
		// A null uuid returns null without taking the lock.
		if (uuid == null) {
			return null;
		}
		
		EffectRecord result = null;

		// Try to lock, wait until we can lock to prevent stale/missing entries
		supplyLock.lock();
		try {
		
			// Walk the supply map searching for the matching uuid
			for (EffectCategory category : supply.keySet()) {
				Map<EffectId, EffectRecord> categorySupply = supply.get(category);
				if (categorySupply != null) {
					for (EffectId effectId : categorySupply.keySet()) {
						if (effectId.getUuid().equals(uuid)) {
							result = categorySupply.get(effectId);
							break;
						}
					}
				} else {
					logger.warn("No registry for category " + category);
				}
				// The break above only leaves the inner loop; this one stops the category loop.
				if (result != null) {
					break;
				}
			}
		} finally {
			supplyLock.unlock();
		}// end try/finally
		return result;
	}

	/**
	 * Find the EffectRecord matching the ID. As the EffectRecords are returned
	 * directly from this object, don't use this to facilitate a modification
	 * operation.
	 * @param id
	 * @return
	 */
	public EffectRecord findEffect(EffectId id) {
		EffectRecord record = null;
		supplyLock.lock();
		try {
			// Looks up by EffectId equality, unlike the uuid scan above. On a miss, every key in
			// the category is logged at warn level.
			Map<EffectId, EffectRecord> registry = supply.get(id.getEffectCategory());
			if (registry == null) {
				logger.warn("No registry for category " + id.getEffectCategory());
			} else {
				record = registry.get(id);
				if(record == null) {
					logger.warn("Can't find effect " + id);
					logger.warn("Registry contains " + registry.size() + " entries");
					for(Map.Entry<EffectId, EffectRecord> entry : registry.entrySet()) {
						logger.warn(entry.getKey().toString());
					}
				}
			}
		} finally {
			supplyLock.unlock();
		}
		
		return record;
	}

	/**
	 * Find the SetRecord by its defined name. Note that this does not return
	 * unnamed Sets existing on the canvas
	 * @param name
	 * @return
	 */
	public SetRecord findSetByName(String name) {
		supplyLock.lock();
		SetRecord match = null;
		try {
			Map<EffectId, EffectRecord> registry = supply.get(EffectCategory.SETS);
			for (Map.Entry<EffectId, EffectRecord> entry : registry.entrySet()) {
				// Returns the first SETS entry by insertion order whose name equals. A null name
				// matches nothing.
				if(entry.getKey().getName().equals(name)) {
					match = (SetRecord) entry.getValue();
					break;
				}
			}
		} finally {
			supplyLock.unlock();
		}
		
		return match;
	}	
	
	/**
	 * Find any registered Sets composed of the indicated set of components. 
	 * @param setComponents
	 * @return
	 */
	public SetRecord findRegisteredSetByComponents(List<EffectId> setComponents) {
		supplyLock.lock();
		SetRecord match = null;
		try {
			Map<EffectId, EffectRecord> registry = supply.get(EffectCategory.SETS);
			for (Map.Entry<EffectId, EffectRecord> entry : registry.entrySet()) {
				SetId setId = (SetId) entry.getKey();
				// List equality is order-sensitive, so the same components in another order don't
				// match.
				if(setId.getSetComponents().equals(setComponents)) {
					match = (SetRecord) entry.getValue();
					break;
				}
			}
		} finally {
			supplyLock.unlock();
		}
		
		return match;
	}	

}
