package com.bellazo.android.commons.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Convenience class for registering the various operations. The operations must be added by classes
 * using these classes and executed from the main thread only.
 */
class ManagedOperationRegistry {
	
	/**
	 * A plain HashMap with no locking, so it is main-thread only. getAll hands out this live map.
	 */
	private Map<String, ManagedOperation> managedOperations = new HashMap<String, ManagedOperation>();
	/**
	 * Counts ownership claims. The first claim returns 1, so 0 means no service has claimed it
	 * yet.
	 */
	private int ownerId = 0;

	private static class SingletonHolder {
		public static final ManagedOperationRegistry INSTANCE = new ManagedOperationRegistry();
	}
	
	private ManagedOperationRegistry() {
        // prevent external instantiation
    }

	/**
	 * use static getter
	 * 
	 * @return instance of ManagedOperationRegistry
	 */
    public static ManagedOperationRegistry getInstance() {
    	return SingletonHolder.INSTANCE;
    }
    
    public int takeOwnership(){
    	// Each service instance gets a distinct id. Only the latest claimant's destroyOperations
    	// clears the map.
    	return ++ownerId;
    }
    
    public int getOwnerId(){
    	return ownerId;
    }
	
	public Map<String, ManagedOperation> getAll() {
		return managedOperations;
	}

	public ManagedOperation get(String id) {
		return managedOperations.get(id);
	}

	public void add(String id, ManagedOperation managedOperation) {
		managedOperations.put(id, managedOperation);
	}

	public void remove(String id) {
		managedOperations.remove(id);
	}
	
	public void removeAll(){
		managedOperations.clear();
	}

}
