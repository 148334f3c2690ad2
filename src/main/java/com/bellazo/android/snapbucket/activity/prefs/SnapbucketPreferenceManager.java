/*
 * Wraps the application's default SharedPreferences behind static getters and setters keyed by the
 * PREF_ constants, and supplies a fallback value on every read. Every access goes through
 * getPrefs, which looks the store up again from the host application context, and every setter
 * opens its own editor and commits it. The nested FocusMode and FlashMode enums map camera
 * parameter strings to icons and localized labels. They also carry a mutable available flag, which
 * the list preferences read to decide which choices to offer. Numeric settings kept as strings are
 * parsed on read, while counters and the reward reference point are stored as ints.
 */
package com.bellazo.android.snapbucket.activity.prefs;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;

import com.bellazo.android.commons.Host;
import com.bellazo.android.snapbucket.R;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Provides a central point for managing SnapbucketPreferences
 */
public class SnapbucketPreferenceManager {
    /**
     * Keys in the default preference store; renaming one leaves values saved under the old key
     * unread.
     */
    public static final String PREF_DEFAULT_ALBUM = "default_album";
    public static final String PREF_FOCUS_MODE = "focus-mode";
    public static final String PREF_FLASH_MODE = "flash-mode";
    public static final String PREF_DISPLAY_ORIENTATION = "display-orientation";
    public static final String PREF_POST_CAPTURE_ROTATION = "post-capture-rotation";
    public static final String PREF_IMAGE_QUALITY = "image-quality";
    public static final String PREF_UPLOAD_COUNT = "upload-count";
    public static final String PREF_INVITE_FRIENDS_COUNT = "invite-friends-counter";
    public static final String PREF_GEO_TAGGING_ENABLED = "geo-tagging-enabled";
    public static final String PREF_WIFI_ONLY_ENABLED = "upload-wifi-only-enabled";
    public static final String PREF_SHUTTER_SOUND_ENABLED = "shutter-sound-enabled";
    public static final String PREF_UPLOAD_ORIGINAL_ENABLED = "upload-original-enabled";
    public static final String PREF_SAVE_COUNT = "save-counter";
    public static final String PREF_SAVE_SET_COUNT = "save-set-count";
    public static final String PREF_REMOTE_ASSET_CONFIG_RETRIEVAL_TIME = "remote-asset-config-retrieval-time";
    public static final String PREF_REWARD_REFERENCE_POINT = "reward-reference-point";
    public static final String PREF_COMPLETE_TAG_COUNT = "complete-tag-count";

    /**
     * Focus modes offered by the app, each tying together an icon, the Camera.Parameters focus
     * string and a label resource.
     */
    public enum FocusMode {
        AUTO(R.drawable.focus_auto, Camera.Parameters.FOCUS_MODE_AUTO,
                R.string.focus_mode_auto), FIXED(R.drawable.focus_fixed,
                Camera.Parameters.FOCUS_MODE_FIXED,
                R.string.focus_mode_fixed), INFINITY(R.drawable.focus_infinity,
                Camera.Parameters.FOCUS_MODE_INFINITY,
                R.string.focus_mode_infinity), MACRO(
                R.drawable.focus_macro, Camera.Parameters.FOCUS_MODE_MACRO,
                R.string.focus_mode_macro);

        private int iconId;
        private String androidName;
        private int displayNameId;
        /**
         * Starts true for every constant; because each enum constant is a single shared instance,
         * setAvailable changes what every later reader sees for the rest of the process.
         */
        private boolean available = true;

        private FocusMode(int iconId, String androidName, int displayNameId) {
            this.iconId = iconId;
            this.androidName = androidName;
            this.displayNameId = displayNameId;
        }

        /**
         * @return the iconId
         */
        public int getIconId() {
            return iconId;
        }

        /**
         * @return the androidName
         */
        public String getAndroidName() {
            return androidName;
        }

        /**
         * @return the displayName
         */
        public String getDisplayName() {
            // The label is looked up from the resource id on each call rather than stored.
            return Host.getString(this.displayNameId);
        }

        /**
         * @return the available
         */
        public boolean isAvailable() {
            return available;
        }

        /**
         * @param available
         *            the available to set
         */
        public void setAvailable(boolean available) {
            this.available = available;
        }

        /**
         * Retrieves the FocusMode enum associated with the android name. IF not
         * found null will be returned.
         */
        public static FocusMode fromAndroidName(String androidName) {
            // Linear search in declaration order; a null or unknown string matches nothing and
            // null is returned, so callers must check the result before using it.
            FocusMode result = null;
            for (FocusMode focusMode : FocusMode.values()) {
                if (focusMode.getAndroidName().equals(androidName)) {
                    result = focusMode;
                    break;
                }
            }

            return result;
        }

        /**
         * Since we don't support every possible value return if we support the
         * focus mode represented as a string
         */
        public static boolean weSupport(String focusModeString) {
            // True only when the string equals the camera name of one of the four constants, so
            // the macro focus string gives true and any other mode string gives false.
            return fromAndroidName(focusModeString) != null ? true : false;
        }
    };

    /**
     * Flash modes offered by the app, with the same structure and the same shared, mutable
     * available flag as FocusMode, but with three constants.
     */
    public enum FlashMode {
        AUTO(R.drawable.flash_auto, Camera.Parameters.FLASH_MODE_AUTO,
                R.string.flash_mode_auto), ON(R.drawable.flash_on,
                Camera.Parameters.FLASH_MODE_ON, R.string.flash_mode_on), OFF(
                R.drawable.flash_off, Camera.Parameters.FLASH_MODE_OFF,
                R.string.flash_mode_off);

        private int iconId;
        private String androidName;
        private int displayNameId;
        private boolean available = true;

        private FlashMode(int iconId, String androidName, int displayName) {
            this.iconId = iconId;
            this.androidName = androidName;
            this.displayNameId = displayName;
        }

        /**
         * @return the iconId
         */
        public int getIconId() {
            return iconId;
        }

        /**
         * @return the androidName
         */
        public String getAndroidName() {
            return androidName;
        }

        /**
         * @return the displayName
         */
        public String getDisplayName() {
            return Host.getString(this.displayNameId);
        }

        /**
         * @return the available
         */
        public boolean isAvailable() {
            return available;
        }

        /**
         * @param available
         *            the available to set
         */
        public void setAvailable(boolean available) {
            this.available = available;
        }

        /**
         * Retrieves the FlashMode enum associated with the android name
         */
        public static FlashMode fromAndroidName(String androidName) {
            // A null or unmatched string yields null; the first constant whose camera string is
            // equal wins.
            FlashMode result = null;
            for (FlashMode flashMode : FlashMode.values()) {
                if (flashMode.getAndroidName().equals(androidName)) {
                    result = flashMode;
                    break;
                }
            }

            return result;
        }

        /**
         * Since we don't support every possible value return if we support the
         * flash mode represented as a string
         */
        public static boolean weSupport(String flashModeString) {
            // Checks membership through fromAndroidName, so it accepts exactly the camera strings
            // of AUTO, ON and OFF.
            return fromAndroidName(flashModeString) != null ? true : false;
        }
    };

    public static SharedPreferences getPrefs() {
        // Fetched anew on every call instead of being cached, so the host application context must
        // already be available whenever any accessor here runs.
        return PreferenceManager.getDefaultSharedPreferences(Host.getInstance()
                .getAppContext());
    }

    /**
     * Thin pass-throughs that return the given default when the key is absent.
     */
    public static String getString(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    /**
     * Retrieves the default album or the one set by the user from the settings.
     */
    public static String getDefaultAlbum() {
        // The fallback path comes from a string resource and applies only while nothing is stored
        // under PREF_DEFAULT_ALBUM.
        String defaultAlbumPath = Host
                .getInstance()
                .getAppContext()
                .getString(R.string.preferences_default_album_path);
        
        String albumPath = getPrefs().getString(PREF_DEFAULT_ALBUM,
                defaultAlbumPath);
        
        return albumPath;
    }

    public static void setDefaultAlbum(String defaultAlbum) {
        SharedPreferences.Editor prefs = getPrefs().edit();
        prefs.putString(PREF_DEFAULT_ALBUM, defaultAlbum);
        // commit writes to storage on the calling thread before returning.
        prefs.commit();
    }

    public static String getFocusMode() {
        // Returns the raw stored camera string without mapping it, or the auto focus string when
        // nothing is stored; FocusMode.fromAndroidName or weSupport turn it into an enum check.
        return getString(PREF_FOCUS_MODE, Camera.Parameters.FOCUS_MODE_AUTO);
    }

    public static void setFocusMode(FocusMode focusModeSetting) {
        // A null setting is ignored, and the previous value stays stored.
        if (focusModeSetting != null) {
            SharedPreferences.Editor prefs = getPrefs().edit();
            // Stores the camera string rather than the enum name, the same form that getFocusMode
            // returns and that fromAndroidName maps back.
            prefs.putString(PREF_FOCUS_MODE, focusModeSetting.getAndroidName());
            prefs.commit();
        }
    }

    public static String getFlashMode() {
        // Defaults to the auto flash string when nothing is stored; like getFocusMode, it returns
        // the raw string.
        return getString(PREF_FLASH_MODE, Camera.Parameters.FLASH_MODE_AUTO);
    }

    public static void setFlashMode(FlashMode flashModeSetting) {
        if (flashModeSetting != null) {
            SharedPreferences.Editor prefs = getPrefs().edit();
            prefs.putString(PREF_FLASH_MODE, flashModeSetting.getAndroidName());
            prefs.commit();
        }
    }

    public static int getDisplayOrientation() {
        // Stored as a string, so it is parsed here; NumberUtils.toInt returns 0 for text that is
        // not an int, so "abc" gives 0 while an absent key gives 90.
        String displayOrientationStr = getString(PREF_DISPLAY_ORIENTATION, "90");
        int orientation = NumberUtils.toInt(displayOrientationStr);
        return orientation;
    }
    
    public static int getPostCaptureRotation() {
        // Uses the same parsing as getDisplayOrientation, with 0 both as the default and as the
        // result for unparseable text.
        String postCaptureRotationStr = getString(PREF_POST_CAPTURE_ROTATION, "0");
        int rotation = NumberUtils.toInt(postCaptureRotationStr);
        return rotation; 
    }

    public static int getImageQuality() {
        // Default 80; a stored "95" gives 95, and unparseable text gives 0 rather than the
        // default.
        String imageQualityStr = getString(PREF_IMAGE_QUALITY, "80");
        int imageQuality = NumberUtils.toInt(imageQualityStr);
        return imageQuality;
    }

    public static int getUploadCount() {
        // The counters below default to 0 when never written, and each setter overwrites the
        // stored int rather than adding to it.
        return getInt(PREF_UPLOAD_COUNT, 0);
    }

    public static void setUploadCount(int uploadCount) {
        SharedPreferences.Editor prefs = getPrefs().edit();
        prefs.putInt(PREF_UPLOAD_COUNT, uploadCount);
        prefs.commit();
    }

    public static int getSaveSetCount() {
        return getInt(PREF_SAVE_SET_COUNT, 0);
    }

    public static void setSaveSetCount(int saveSetCount) {
        SharedPreferences.Editor prefs = getPrefs().edit();
        prefs.putInt(PREF_SAVE_SET_COUNT, saveSetCount);
        prefs.commit();
    }
    
    public static int getCompleteTagCount() {
        return getInt(PREF_COMPLETE_TAG_COUNT, 0);
    }

    public static void setCompleteTagCount(int completeTagCount) {
        SharedPreferences.Editor prefs = getPrefs().edit();
        prefs.putInt(PREF_COMPLETE_TAG_COUNT, completeTagCount);
        prefs.commit();
    }

    public static int getInviteFriendsCount() {
        return getInt(PREF_INVITE_FRIENDS_COUNT, 0);
    }

    public static void setInviteFriendsCount(int inviteFriendsCount) {
        SharedPreferences.Editor prefs = getPrefs().edit();
        prefs.putInt(PREF_INVITE_FRIENDS_COUNT, inviteFriendsCount);
        prefs.commit();
    }

    public static boolean isGeoTaggingEnabled() {
        // Geo tagging, shutter sound and original upload default to on; wifi-only upload defaults
        // to off.
        return getBoolean(PREF_GEO_TAGGING_ENABLED, true);
    }

    public static boolean isWifiOnlyEnabled() {
        return getBoolean(PREF_WIFI_ONLY_ENABLED, false);
    }

    public static boolean isShutterSoundEnabled() {
        return getBoolean(PREF_SHUTTER_SOUND_ENABLED, true);
    }

    public static boolean isUploadOriginalEnabled() {
        return getBoolean(PREF_UPLOAD_ORIGINAL_ENABLED, true);
    }

    /**
     * Increment the counter responsible for the save sequence and roll it over
     * when needed
     * 
     * @param saveLengh the value above which the counter rolls over to 1
     * @return the new save count
     */
    public static int incrementSaveCount(int saveLengh) {
        // Example with saveLengh 3: a stored 3 becomes 4, exceeds 3 and rolls to 1, while a stored
        // 0 or absent value becomes 1. With saveLengh 0 or less, every call returns 1.
        int count = getInt(PREF_SAVE_COUNT, 0);
        count++;
        if (count > saveLengh) {
            count = 1;
        }

        // The rolled value is written back so the next call continues from it.
        SharedPreferences.Editor prefs = getPrefs().edit();
        prefs.putInt(PREF_SAVE_COUNT, count);
        prefs.commit();

        return count;
    }

    /**
     * Records a snap id that shouldCountRewards compares later ids against.
     */
    public static void setRewardReferencePoint(int snapId) {
        SharedPreferences.Editor prefs = getPrefs().edit();
        prefs.putInt(PREF_REWARD_REFERENCE_POINT, snapId);
        prefs.commit();
    }

    public static int getRewardReferencePoint() {
        return getInt(PREF_REWARD_REFERENCE_POINT, 0);
    }

    /**
     * Rewards are only counted for images whose identity is bigger than the
     * stored reward reference point.
     */
    public static boolean shouldCountRewards(int snapId) {
        // Strictly greater: with reference point 10, id 11 counts and id 10 does not; with nothing
        // stored the point is 0, so any positive id counts.
        return getRewardReferencePoint() < snapId ? true : false;
    }

    public static void updateRemoteAssetConfigRetrievalTime() {
        SharedPreferences.Editor prefs = getPrefs().edit();
        // Stores wall-clock milliseconds since the epoch, which getRemoteAssetConfigRetrievalTime
        // hands back, so subtracting it from System.currentTimeMillis gives its age.
        prefs.putLong(PREF_REMOTE_ASSET_CONFIG_RETRIEVAL_TIME,
                System.currentTimeMillis());
        prefs.commit();
    }

    /**
     * Retrieves the time when the remoteAssetConfiguration was last retrieved.
     * The value is retrieved from the preferences store defaulting to 0 when it
     * has never been retrieved before.
     */
    public static long getRemoteAssetConfigRetrievalTime() {
        // Read with getLong because the value is written with putLong; reading this key with
        // getInt would throw a ClassCastException. A result of 0 means no retrieval time has been
        // recorded.
        return getPrefs().getLong(PREF_REMOTE_ASSET_CONFIG_RETRIEVAL_TIME, 0);
    }
}
