/*
 * Creates ApiService instances, either plain or cached under a CacheManager context and portlet
 * id, optionally also given group ids.
 */
package com.bellazo.android.commons.api;

import com.bellazo.android.commons.cache.CacheManager;

public interface ApiServiceFactory
{
    ApiService createApiService();
    ApiService createCachedApiService( CacheManager.CacheContext context, String portletId );
    ApiService createCachedApiService( CacheManager.CacheContext context, String portletId, String[] groupIds );
}
