/*
 * Fills a focus-mode list preference with the FocusMode constants whose available flag is set, in
 * declaration order (AUTO, FIXED, INFINITY, MACRO, minus any that are disabled). Each constructor
 * calls initOptions once. initOptions reads the flags through getAvailableFocusModes, then sets
 * localized labels as entries and camera parameter strings as entry values. A flag changed later
 * is not picked up by a preference that already exists.
 */
package com.bellazo.android.snapbucket.activity.prefs;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager.FocusMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Focus mode list preference
 */
public class FocusModeListPreference extends ListPreference {

    public FocusModeListPreference(Context context) {
        super(context);
        initOptions();
    }

    public FocusModeListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOptions();
    }

    private void initOptions() {
        List<FocusMode> focusModesAvailable = getAvailableFocusModes();

        String[] displayNames = new String[focusModesAvailable.size()];
        String[] values = new String[focusModesAvailable.size()];

        for (int i = 0; i < focusModesAvailable.size(); i++) {
            displayNames[i] = focusModesAvailable.get(i).getDisplayName();
            values[i] = focusModesAvailable.get(i).getAndroidName();
        }

        // Entries and entry values must keep the same length and order; when no mode is available,
        // both are empty and the list offers no choice.
        setEntries(displayNames);
        setEntryValues(values);
    }

    /**
     * Retrieves the supported FocusModes
     */
    private List<FocusMode> getAvailableFocusModes() {
        FocusMode[] focusModes = FocusMode.values();
        List<FocusMode> focusModesAvailable = new ArrayList<FocusMode>();

        for (FocusMode focusMode : focusModes) {
            if (focusMode.isAvailable()) {
                focusModesAvailable.add(focusMode);
            }
        }

        return focusModesAvailable;
    }
}
