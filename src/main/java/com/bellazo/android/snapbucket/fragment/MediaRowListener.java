/*
 * Callback for a chosen media row or a tapped username.
 */
package com.bellazo.android.snapbucket.fragment;

import com.bellazo.api.service.model.Media;

public interface MediaRowListener {

    void onMediaSelected(Object source, Media media);

    void onUsernameClick(Object source, String username);

}
