package com.bellazo.android.commons.data;

/**
 * Container object for returning data about the result of a call to {@link 
 * Entry#getValue(Object, SimpleCancellationToken)}.
 */
public class EntryGetResult<V> {
    
    /**
     * LOADING means a fetch was started or joined; the result arrives later through the data
     * source's entry fetch callback.
     */
    public static enum Status {
        LOADING,
        LOADED,
        FAILED
    }
    
    private Status status;
    
    private V value;
    
    /**
     * Entry passes a non-null value only together with LOADED.
     */
    public EntryGetResult(Status status, V value) {
        this.status = status;
        this.value = value;
    }
    
    public Status getStatus() {
        return status;
    }
    
    /**
     * Returns the value represented by this object.  The value is returned only if the 
     * status is LOADED, otherwise null is returned.
     */
    public V getValue() {
        return value;
    }
}
