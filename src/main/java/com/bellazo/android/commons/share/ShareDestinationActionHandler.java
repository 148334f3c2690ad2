/*
 * Callback for requests to delete or configure a sharing destination.
 */
package com.bellazo.android.commons.share;

public interface ShareDestinationActionHandler {

    void onShareDeleteRequested(SharingService dest);

    void onShareConfigurationRequired(SharingService dest);

}
