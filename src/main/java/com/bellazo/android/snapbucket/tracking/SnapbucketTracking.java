/*
 * Builds analytics events for the camera app and sends them through the event methods inherited
 * from FlurryTracking, with each static method packing its inputs into a string-to-string
 * parameter map. Effect usage goes through trackUsage, which expands a set into its components via
 * MasterEffectSupplier and then reports the set itself, each report going through
 * trackComponentUsage. That method skips non-effects and fills the event format string with the
 * lower-cased effect category. Two trackPreferenceChange overloads map preference keys to settings
 * events: one receives the new value, the other reads current values from
 * SnapbucketPreferenceManager or the given SharedPreferences.
 */
package com.bellazo.android.snapbucket.tracking;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.tracking.FlurryTracking;
import com.bellazo.android.commons.upload.UploadResult;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferenceManager;
import com.bellazo.android.snapbucket.db.Snap;
import com.bellazo.android.snapbucket.db.SnapsBO;
import com.bellazo.android.snapbucket.db.Tag;
import com.bellazo.android.snapbucket.gaming.Reward;
import com.bellazo.android.snapbucket.supplier.EffectId;
import com.bellazo.android.snapbucket.supplier.EffectRecord;
import com.bellazo.android.snapbucket.supplier.MasterEffectSupplier;
import com.bellazo.android.snapbucket.supplier.SetId;
import com.bellazo.android.snapbucket.supplier.SetRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every method is static and builds its own HashMap on each call, so concurrent or repeated calls
 * share no parameter state apart from the logger.
 */
public class SnapbucketTracking extends FlurryTracking {
    private static final Logger logger = LoggerFactory.getLogger(SnapbucketTracking.class);
    
    // Generic event/param names
    public static final String PARAM_AREA = "area";
    public static final String PARAM_BUILD_DISPLAY = "build_display";
    public static final String PARAM_UUID = "uuid";
    public static final String PARAM_SET_DETAILS = "set_details";
    /**
     * These two values are the only ones trackImageCaptured ever puts under PARAM_ORIENTATION.
     */
    public static final String ORIENTATION_PORTRAIT = "portrait";
    public static final String ORIENTATION_LANDSCAPE = "landscape";
    
    //E.G: CAPTURE_EVENT, params: orientation: ['portrait' || 'landscape']
    public static final String EVENT_IMAGE_CAPTURED = "image_captured";
    public static final String PARAM_ORIENTATION = "orientation";
    
    //E.G: IMAGE_UPLOAD_EVENT, params: type
    public static final String EVENT_IMAGE_UPLOAD = "image_upload";
    //E.G: IMAGE_UPLOAD_FAILED_EVENT, params: fail_reason, type
    public static final String EVENT_IMAGE_UPLOAD_FAILED = "image_upload_failed";
    public static final String PARAM_FAIL_REASON = "fail_reason";
    //E.G: CAMERA_AUTO_FOCUS_SUCCESS_EVENT, params: photo_size: [XxY], preview_size: [XxY], preview_id: [brand_model_XxY]
    public static final String EVENT_AUTO_FOCUS_SUCCESS = "auto_focus_success";
    public static final String PARAM_PHOTO_SIZE = "photo_size";
    public static final String PARAM_PREVIEW_SIZE = "preview_size";
    public static final String PARAM_PREVIEW_ID = "preview_id";
    //E.G: CAMERA_AUTO_FOCUS_FAIL_EVENT, params: photo_size: [XxY], preview_size: [XxY], preview_id: [brand_model_XxY]
    public static final String EVENT_AUTO_FOCUS_FAIL = "auto_focus_fail";
    //E.G: OUT_OF_MEMORY_EVENT, params: area, build_display, uuid, set_details
    public static final String EVENT_OUT_OF_MEMORY = "out_of_memory";
    
    //E.G: PICKER_USER_SHARE_EVENT, params: share_service
    public static final String EVENT_USER_SHARE = "user_share";
    //E.G: PICKER_USER_SHARE_FAIL_EVENT, params: share_service
    public static final String EVENT_USER_SHARE_FAIL = "user_share_fail";
    //E.G: PICKER_SHARE_NATIVE_EVENT, params: share_destination
    public static final String EVENT_USER_SHARE_NATIVE = "user_share_native";
    public static final String PARAM_SHARE_NATIVE_DESTINATION = "share_destination";
    
    //E.G: GOTO_COMMENT_EVENT, params: source, source_action
    public static final String EVENT_GOTO_COMMENT = "goto_comment";
    public static final String PARAM_SOURCE = "source";
    public static final String PARAM_SOURCE_ACTION = "source_action";
    public static final String EVENT_FOLLOW = "follow";
    public static final String EVENT_UNFOLLOW = "unfollow";
    public static final String EVENT_REFRESH = "refresh";
    public static final String EVENT_TIP_OF_THE_DAY = "tip_of_the_day_viewed";
    public static final String EVENT_GOTO_PROFILE = "goto_profile";
    public static final String EVENT_GOTO_FRIEND_PICKER = "goto_friend_picker";
    public static final String EVENT_GOTO_MEDIA_DETAIL = "goto_media_detail";
    public static final String EVENT_GOTO_FIND_FRIENDS = "goto_find_friends";
    public static final String EVENT_LIKE = "like";
    public static final String EVENT_UNLIKE = "unlike";
    public static final String EVENT_COMMENTED = "commented";
    public static final String EVENT_SET_SAVED = "set_saved";
    public static final String EVENT_SET_UPDATED = "set_updated";
    public static final String EVENT_SET_DELETED = "set_deleted";
    public static final String EVENT_LOGIN = "login";
    public static final String EVENT_LOGOUT = "logout";
    public static final String EVENT_HELP_VIEWED = "help_viewed";
    public static final String EVENT_GIVE_FEEDBACK = "give_feedback";
    public static final String EVENT_RATE_OUR_APP = "rate_our_app";
    public static final String EVENT_DOWNLOAD_PB_APP = "download_pb_app";
    public static final String EVENT_EASTER_EGG_ABOUT_DEVS = "easter_egg_about_devs";
    public static final String EVENT_EASTER_EGG_USERNAME_JUMP = "easter_egg_username_jump";
    public static final String EVENT_EASTER_EGG_UNLOCK_ALL_FILTERS = "easter_egg_unlock_all_filters";

    //E.G: SETTINGS_SHARE_SERVICE_ENABLED, params: share_service
    public static final String EVENT_SETTINGS_SHARE_SERVICE_ENABLED = "settings_share_service_enabled";
    public static final String EVENT_SETTINGS_SHARE_SERVICE_DISABLED = "settings_share_service_disabled";
    public static final String PARAM_SHARE_SOCIAL_SERVICE = "share_service";
    public static final String EVENT_SETTINGS_DEFAULT_ALBUM = "settings_default_album";
    public static final String EVENT_SETTINGS_SHUTTER_SOUND = "settings_shutter_sound";
    public static final String PARAM_ENABLED = "enabled";
    public static final String EVENT_SETTINGS_DISPLAY_ORIENTATION = "settings_display_orientation";
    public static final String PARAM_DISPLAY_ORIENTATION = "display_orientation";
    public static final String EVENT_SETTINGS_FLASH_MODE = "settings_flash_mode";
    public static final String PARAM_FLASH_MODE = "flash_mode";
    public static final String EVENT_SETTINGS_FOCUS_MODE = "settings_focus_mode";
    public static final String PARAM_FOCUS_MODE = "focus_mode";
    public static final String EVENT_SETTINGS_UPLOAD_SIZE = "settings_upload_size";
    public static final String PARAM_IMAGE_QUALITY = "image_quality";
    public static final String EVENT_SETTINGS_UPLOAD_ORIGINAL = "settings_upload_original";
    public static final String EVENT_SETTINGS_POST_CAPTURE_ROTATION = "settings_post_capture_rotation";
    public static final String PARAM_POST_CAPTURE_ROTATION = "post_capture_rotation";
    public static final String EVENT_SETTINGS_GEO_TAG = "settings_geo_tag";
    public static final String EVENT_SETTINGS_WIFI_ONLY = "settings_wifi_only";
    
    public static final String PARAM_APP_VERSION = "version";
    
    //Mobile Connect events
    public static final String EVENT_MOBILE_CONNECT_ABANDONED = "mobile_connect_abandoned";
    public static final String EVENT_MOBILE_CONNECT_FAIL = "mobile_connect_fail";
    public static final String EVENT_MOBILE_CONNECT_STARTED = "mobile_connect_started";
    public static final String EVENT_MOBILE_CONNECT_SUCCESS = "mobile_connect_success";
    
    public static final String EVENT_APP_START = "app_start";
    //These are for events w/ a component type (USAGE)
    public static final String EVENT_PREVIEWED_ = "previewed_%1$s";
    public static final String EVENT_APPLIED_ = "applied_%1$s";
    public static final String EVENT_UNLOCKED_ = "unlocked_%1$s";
    
    public static final String PARAM_UPLOAD_TYPE = "type";
    
    /**
     * Reported as the name for sets that are not system locked, so all user-built sets collapse
     * into one name and carry no uuid parameter.
     */
    public static final String SET_TYPE_CUSTOM = "custom";
    public static final String PARAM_LOGGED_IN = "logged_in";
    public static final String EVENT_IMAGE_SELECTION = "image_selection";
    public static final String EVENT_SAVE_PROCESSED = "save_processed";
    
    public static final String PARAM_NAME = "name";
    public static final String PARAM_PROMO = "promo";
    public static final String EVENT_PREVIEW_INIT_FAILED = "preview_init_failed";
    
    
    /**
     * The %1$s slot follows the base name with no separator, so whatever fills it must bring its
     * own leading underscore, as the subtype constants below do, giving
     * promo_thumb_impression_sponsored for EVENT_PROMO_SUBTYPE_SPONSORED.
     */
    public static final String EVENT_PROMO_THUMB_IMPRESSION = "promo_thumb_impression%1$s";
    public static final String EVENT_PROMO_CALL_OUT_IMPRESSION = "promo_call_out_impression%1$s";
    public static final String EVENT_PROMO_POST_SHARE_IMPRESSION = "promo_post_share_impression%1$s";
    public static final String EVENT_PROMO_POST_SHARE_CLICK = "promo_post_share_click%1$s";
    public static final String EVENT_PROMO_SUBTYPE_SPONSORED = "_sponsored";
    public static final String EVENT_PROMO_SUBTYPE_FEATURED = "_featured";
    public static final String PROMO_TYPE_NONE = "none";
    
    /**
     * Goes through trackUsage, so previewing a set also counts one preview for each of its
     * resolvable components.
     */
    public static void trackPreviewed(EffectRecord effect) {
        trackUsage(EVENT_PREVIEWED_, effect);
    }
    public static void trackApplied(EffectRecord effect) {
        trackUsage(EVENT_APPLIED_, effect);
    }
    /**
     * Only rewards that are EffectRecords are reported; any other Reward is ignored. Unlike
     * preview and apply, this calls trackComponentUsage directly, so an unlocked set is reported
     * once and not expanded into its components.
     */
    public static void trackUnlocked(Reward reward) {
        if (reward instanceof EffectRecord) {
            EffectRecord effect = (EffectRecord)reward;
            trackComponentUsage(EVENT_UNLOCKED_, effect);
        }
    }
    
    /**
     * For a SetRecord, each component id is resolved through MasterEffectSupplier, and ids that
     * resolve to null are skipped silently. After that, the effect itself is always reported, so a
     * set with three resolvable components yields up to four events, fewer if trackComponentUsage
     * drops non-effects. The effect must be non-null, because its id is read for the debug log
     * before any check.
     */
    public static void trackUsage(String eventFmtStr, EffectRecord effect) {
        logger.debug("Tracking previewed event: eventFmtStr=" + eventFmtStr + ", id=" + effect.getId());
        // A plain effect skips this block and produces exactly one call to trackComponentUsage.
        if (effect instanceof SetRecord) {
            SetRecord setRec = (SetRecord)effect;
            SetId id = setRec.getSetId();
            for(EffectId compId : id.getSetComponents()) {
                EffectRecord compRec = MasterEffectSupplier.INSTANCE.findEffect(compId);
                if (compRec != null) {
                    trackComponentUsage(eventFmtStr, compRec);
                }
            }
        }
        //Track the set as a whole
        trackComponentUsage(eventFmtStr, effect);
    }
    
    /**
     * Sends a single orientation parameter chosen from the two orientation constants; true maps to
     * portrait.
     */
    public static void trackImageCaptured(boolean isPortrait) {
        String orientation = isPortrait ? ORIENTATION_PORTRAIT : ORIENTATION_LANDSCAPE;
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAM_ORIENTATION, orientation);
        
        event(EVENT_IMAGE_CAPTURED, params);
    }
    

    /**
     * Calling toString() on a null type throws NullPointerException, so callers must pass a
     * non-null upload type.
     */
    public static void trackUpload(String type) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAM_UPLOAD_TYPE, type.toString());
        event(EVENT_IMAGE_UPLOAD, params);
    }
    
    /**
     * The fail reason is whatever UploadResult.toString() returns; a null result or type throws
     * before any event is sent.
     */
    public static void trackUploadFailed(UploadResult result, String type) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAM_FAIL_REASON, result.toString());
        params.put(PARAM_UPLOAD_TYPE, type.toString());
        event(EVENT_IMAGE_UPLOAD_FAILED, params);
    }

    /**
     * The event name depends on success, but both outcomes carry the same three parameters. A null
     * size is reported as an empty string instead of being left out.
     */
    public static void trackAutoFocus(boolean success, Camera.Size photoSize, Camera.Size previewSize) {
        Map<String, String> params = new HashMap<String, String>();
        String photoSizeStr = "";
        if (photoSize != null) {
            photoSizeStr = photoSize.width + "x" + photoSize.height;
        }
        String previewSizeStr = "";
        if (previewSize != null) {
            previewSizeStr = previewSize.width + "x" + previewSize.height;
        }
        // Brand and model are lower-cased with the default locale and joined with underscores. For
        // brand Brand, model X1 and preview 640x480, this gives brand_x1_640x480, and with a null
        // preview size it gives brand_x1_ with a trailing underscore.
        String previewId = Build.BRAND.toLowerCase() + "_" + Build.MODEL.toLowerCase() + "_" + previewSizeStr;
        params.put(PARAM_PHOTO_SIZE, photoSizeStr);
        params.put(PARAM_PREVIEW_SIZE, previewSizeStr);
        params.put(PARAM_PREVIEW_ID, previewId);
        event((success ? EVENT_AUTO_FOCUS_SUCCESS : EVENT_AUTO_FOCUS_FAIL), params);
    }
    

    /**
     * Area and Build.DISPLAY are always sent. The uuid and set details are added only when a set
     * id is given, so a null id still produces an event with just the two base parameters.
     */
    public static void trackOutOfMemory(String area, SetId id) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAM_AREA, area);
        params.put(PARAM_BUILD_DISPLAY, Build.DISPLAY);
        if (id != null) {
            params.put(PARAM_UUID, id.getUuid());
            // The tags come from SnapsBO.makeSetTags applied to a fresh Snap, which serves only to
            // derive tag texts for this id; nothing here keeps that Snap.
            List<Tag> tags = SnapsBO.makeSetTags(new Snap(), id);
            StringBuilder tagsList = new StringBuilder();
            for(Tag tag : tags) {
                tagsList.append(tag.tagText);
                tagsList.append(',');
            }
            // This drops the trailing comma left by the loop. For tags a and b the builder holds
            // "a,b," (length 4), so substring(0, 3) gives "a,b". With no tags the length is 0 and
            // the result is the empty string.
            params.put(PARAM_SET_DETAILS, tagsList.substring(0, tagsList.length()==0 ? 0 : tagsList.length()-1));
        }
        event(EVENT_OUT_OF_MEMORY, params);
    }
    
    /**
     * Records a successful share with the service name as its only parameter; trackShareFail below
     * uses the same key under a different event name.
     */
    public static void trackShare(String socialService) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAM_SHARE_SOCIAL_SERVICE, socialService);
        event(EVENT_USER_SHARE, params);
    }
    
    public static void trackShareFail(String socialService) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAM_SHARE_SOCIAL_SERVICE, socialService);
        event(EVENT_USER_SHARE_FAIL, params);
    }
    
    /**
     * The destination is sent exactly as the caller passes it, under share_destination rather than
     * share_service.
     */
    public static void trackNativeShare(String selectedPackage) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAM_SHARE_NATIVE_DESTINATION, selectedPackage);
        event(EVENT_USER_SHARE_NATIVE, params);
    }
    
    /**
     * Source and source action are sent as given; a null value is still put into the map.
     */
    public static void trackGotoComment(String source, String sourceAction) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAM_SOURCE, source);
        params.put(PARAM_SOURCE_ACTION, sourceAction);
        event(EVENT_GOTO_COMMENT, params);
    }
    
    /**
     * Lets the caller pick any event name, such as the follow, like or refresh constants, and
     * attaches a single source parameter to it.
     */
    public static void trackSourcedEvent(String eventName, String source) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAM_SOURCE, source);
        event(eventName, params);
    }
    
    /**
     * Tracks a preference change given the key and its new value.
     * The value is taken as an object so that strings or booleans can be passed.
     */
    public static void trackPreferenceChange(String key, Object newValue) {
        // The map is created up front even though the default_album branch sends no parameters. A
        // key that matches no branch sends nothing.
        Map<String, String> params = new HashMap<String, String>();
        // The literal sits on the left of equals, so a null key just falls through every branch
        // and sends no event.
        if ("default_album".equals(key)) {
            event(EVENT_SETTINGS_DEFAULT_ALBUM);
        } else if ("shutter-sound-enabled".equals(key)) {
            // String.valueOf turns a Boolean into "true" or "false" and a null into the text
            // "null", so a null value is still reported.
            params.put(PARAM_ENABLED, String.valueOf(newValue));
            event(EVENT_SETTINGS_SHUTTER_SOUND, params);
        } else if ("display-orientation".equals(key)) {
            params.put(PARAM_DISPLAY_ORIENTATION, String.valueOf(newValue));
            event(EVENT_SETTINGS_DISPLAY_ORIENTATION, params);
        } else if ("image-quality".equals(key)) {
            params.put(PARAM_IMAGE_QUALITY, String.valueOf(newValue));
            // The image-quality key is reported under the upload-size event name, with its value
            // under image_quality.
            event(EVENT_SETTINGS_UPLOAD_SIZE, params);
        } else if ("upload-original-enabled".equals(key)) {
            params.put(PARAM_ENABLED, String.valueOf(newValue));
            event(EVENT_SETTINGS_UPLOAD_ORIGINAL, params);
        } else if ("post-capture-rotation".equals(key)) {
            params.put(PARAM_POST_CAPTURE_ROTATION, String.valueOf(newValue));
            event(EVENT_SETTINGS_POST_CAPTURE_ROTATION, params);
        } else if ("geo-tagging-enabled".equals(key)) {
            params.put(PARAM_ENABLED, String.valueOf(newValue));
            event(EVENT_SETTINGS_GEO_TAG, params);
        }
    }
    
    /**
     * Takes the same arguments as
     * SharedPreferences.OnSharedPreferenceChangeListener.onSharedPreferenceChanged, but it gets no
     * new value: it reads the current state after the change.
     */
    public static void trackPreferenceChange(SharedPreferences prefs, String key) {
        if (key != null) {
            Map<String, String> params = new HashMap<String, String>();
            if ("username".equals(key)) {
                // Whether a username change counts as login or logout is decided by
                // Host.isLoggedIn() at the moment of the call, not by the stored username.
                if (Host.isLoggedIn()) {
                    event(EVENT_LOGIN);
                } else {
                    event(EVENT_LOGOUT);
                }
            } else if ("flash-mode".equals(key)) {
                // Flash mode, focus mode and wifi-only are read from SnapbucketPreferenceManager
                // and not from the prefs argument, so they report whatever that manager returns at
                // this point.
                params.put(PARAM_FLASH_MODE, SnapbucketPreferenceManager.getFlashMode());
                event(EVENT_SETTINGS_FLASH_MODE, params);
            } else if ("focus-mode".equals(key)) {
                params.put(PARAM_FOCUS_MODE, SnapbucketPreferenceManager.getFocusMode());
                event(EVENT_SETTINGS_FOCUS_MODE, params);
            } else if ("upload-wifi-only-enabled".equals(key)) {
                params.put(PARAM_ENABLED, String.valueOf(SnapbucketPreferenceManager.isWifiOnlyEnabled()));
                event(EVENT_SETTINGS_WIFI_ONLY, params);
            } else {
                // Any other key is reported only if it starts with this prefix. The rest of the
                // key names the service: for share_dest_acct_name_svc the service is svc. A
                // non-empty stored account name means enabled; an empty or missing one means
                // disabled. Other keys send nothing.
                String prefix = "share_dest_acct_name_";
                if (key.startsWith(prefix)) {
                    String service = key.substring(prefix.length());
                    String nameVal = prefs.getString(key, "");
                    String eventStr = StringUtils.isNotEmpty(nameVal) ?
                            EVENT_SETTINGS_SHARE_SERVICE_ENABLED : EVENT_SETTINGS_SHARE_SERVICE_DISABLED;
                    params.put(PARAM_SHARE_SOCIAL_SERVICE, service);
                    event(eventStr, params);
                }
            }
        }
    }
    
    //internal methods
    private static void trackComponentUsage(String eventFmtStr, EffectRecord effect) {
        // Non-effect ids are dropped before any map or name work, and this applies to set
        // components and whole sets alike.
        if (MasterEffectSupplier.INSTANCE.isNonEffect(effect.getId())) {
            logger.debug("Ignoring tracking event for usage of non-effect.");
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        String name = null;
        // Sets that are not system locked get the custom name and no uuid. System-locked sets and
        // plain effects get their own name plus the uuid under the same key as PARAM_UUID.
        if(effect instanceof SetRecord) {
            SetRecord sRec = (SetRecord)effect;
            if (!sRec.isSystemLocked()) {
                name = SET_TYPE_CUSTOM;
            } else {
                name = sRec.getName();
                params.put("uuid", sRec.getId().getUuid());
            }
        } else {
            name = effect.getName();
            params.put("uuid", effect.getId().getUuid());
        }
        
        params.put(PARAM_NAME, name);
        // The category's toString() is lower-cased with the default locale and placed into the
        // caller's format. For example, applied_%1$s with a category printing as ABC gives
        // applied_abc.
        String type =  effect.getId().getEffectCategory().toString().toLowerCase();
        String evntStr = String.format(eventFmtStr, type);
        logger.debug("Tracking effect usage: eventName=" + evntStr);
        event(evntStr, params);
    }
}
