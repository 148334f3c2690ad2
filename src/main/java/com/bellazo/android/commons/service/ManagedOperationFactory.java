/*
 * Lists operation ids and builds one operation for each id.
 */
package com.bellazo.android.commons.service;

public interface ManagedOperationFactory {
	public String[] getIds();

	public ManagedOperation create(String id);
}
