package com.bellazo.android.commons.api;

/**
 * Android specialized version of the ApiService interface.  Some android classes are dependent on the
 * presence of this interface over the base interface provided by the API SDK.
 */
public interface ApiService extends com.bellazo.api.core.ApiService
{
}
