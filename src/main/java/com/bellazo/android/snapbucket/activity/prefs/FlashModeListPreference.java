/*
 * Builds the choices of a flash-mode list preference from the FlashMode enum.
 * getAvailableFlashModes keeps the constants whose available flag is set, in declaration order.
 * initOptions turns them into parallel arrays of localized labels and camera parameter strings.
 * Both constructors call initOptions, so the list reflects the flags as they stand when the
 * preference is created, and a flag changed later does not refresh an existing preference.
 */
package com.bellazo.android.snapbucket.activity.prefs;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager.FlashMode;

import java.util.ArrayList;
import java.util.List;

/**
 * FlashMode list preference
 */
public class FlashModeListPreference extends ListPreference {

    public FlashModeListPreference(Context context) {
        super(context);
        initOptions();
    }

    public FlashModeListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOptions();
    }

    private void initOptions() {
        List<FlashMode> flashModesAvailable = getAvailableFlashModes();

        String[] displayNames = new String[flashModesAvailable.size()];
        String[] values = new String[flashModesAvailable.size()];

        // Index i of both arrays describes the same mode, which is how ListPreference pairs a
        // shown label with its stored value; if every mode is disabled, both arrays are empty.
        for (int i = 0; i < flashModesAvailable.size(); i++) {
            displayNames[i] = flashModesAvailable.get(i).getDisplayName();
            values[i] = flashModesAvailable.get(i).getAndroidName();
        }

        setEntries(displayNames);
        setEntryValues(values);
    }

    /**
     * Retrieves the supported FlashModes
     */
    private List<FlashMode> getAvailableFlashModes() {
        FlashMode[] flashModes = FlashMode.values();
        List<FlashMode> flashModesAvailable = new ArrayList<FlashMode>();

        for (FlashMode flashMode : flashModes) {
            if (flashMode.isAvailable()) {
                flashModesAvailable.add(flashMode);
            }
        }

        return flashModesAvailable;
    }
}
