/*
 * Builds one shared map of named string settings for the running device from an XML resource.
 * Common entries are applied first, then "debug" entries when Host.debug() is true, then entries
 * whose id equals the lowercased brand plus model, and last any values saved in a private
 * SharedPreferences file. init must run before getInstance returns anything but null, and it loads
 * inside a batch edit so the write lock is held for the whole load. Reads take the read lock,
 * while override takes the write lock, updates the map and saves the value. A saved value is
 * applied again on later loads for as long as the XML version stays the same.
 */
package com.bellazo.android.commons.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Build;

import com.bellazo.android.commons.Host;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;

/**
 * Provides access to device specific settings. Device settings are loaded from an XML
 * resource or overriden programatically.
 */
public class DeviceSettings {

    private static final Logger logger = LoggerFactory.getLogger(DeviceSettings.class);

    // Names of the supported settings
    public static final String SETTING_ADMARVEL_PARTNER_ID = "adMarvelPartnerId";
    public static final String SETTING_ADMARVEL_SITE_ID = "adMarvelSiteId";
    public static final String SETTING_FLURRY_API_KEY = "flurryApiKey";

    private static final String ATTR_BRAND = "brand";
    private static final String ATTR_MODEL = "model";
    private static final String ATTR_VERSION = "version";
    private static final String TAG_DEFAULT_SETTINGS = "default-settings";
    private static final String TAG_DEVICE = "device";
    private static final String TAG_SETTING = "setting";
    private static final String TAG_SETTING_NAME = "name";
    private static final String TAG_SETTING_VALUE = "value";

    private static final String PREF_VERSION = "version";

    private static final String OVERRIDE_PREFS_NAME = "DeviceSettingsOverride";

    /**
     * Stays null until init runs, so getInstance returns null before then.
     */
    private static DeviceSettings instance;

    /**
     * Merged result of loading and overrides; it is written only while the write lock is held.
     */
    private Map<String, String> settings = new HashMap<String, String>();
    /**
     * True only between batchEditStart and batchEditEnd, and it tells persistOverride to defer its
     * commit.
     */
    private boolean batchEdit;
    /**
     * During a batch, one editor collects every override and is committed once in batchEditEnd;
     * outside a batch it is committed and dropped after each override.
     */
    private SharedPreferences.Editor editor;
    /**
     * Reentrant, so the thread holding the write lock during init can also take the read lock in
     * logSettings, and an override on that thread inside a batch can take the write lock again.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    private DeviceSettings() {

    }

    /**
     * Only the first call builds and loads the instance; later calls return without using their
     * context.
     */
    public synchronized static void init(Context context) {
        if (instance == null) {
            instance = new DeviceSettings();
            // The finally block releases the write lock even if loading throws, so later reads
            // cannot block forever.
            instance.batchEditStart();
            try {
                instance.loadXmlSettings(context);
            } finally {
                instance.batchEditEnd();
            }
        }
    }

    public synchronized static DeviceSettings getInstance() {
        return instance;
    }

    public String get(String key) {
        lock.readLock().lock();
        try {
            return settings.get(key);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * StringUtils.split treats adjacent commas as one separator, so "a,,b" gives [a, b] and ""
     * gives an empty array.
     */
    public String[] getStringArray(String key) {
        String value = get(key);
        if (value == null) {
            return new String[0];
        }

        String[] values = StringUtils.split(value, ',');
        return values;
    }

    public void override(Context context, String key, String[] values) {
        // A null array is stored as "". An element that contains a comma will come back as
        // separate items from getStringArray.
        override(context, key, values == null ? "" : StringUtils.join(values, ','));
    }

    public void override(Context context, String key, String value) {
        lock.writeLock().lock();
        try {
            String currentValue = settings.get(key);
            // value must not be null, because equals is called on it. An unchanged value is
            // neither stored again nor saved.
            if (value.equals(currentValue)) {
                logger.debug("Device setting key=" + key + " alread set to value=" + value);
            } else {
                logger.debug("Overriding device setting: key=" + key + ", value=" + value);
                settings.put(key, value);
                // Runs under the write lock, so access to the shared editor is serialized with
                // batch edits.
                persistOverride(context, key, value);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Batch edit start lets us make multiple edits to Settings at the same time. This also blocks
     * all reads from occuring on another thread until they all complete.
     */
    public void batchEditStart() {
        // The write lock belongs to the calling thread, so batchEditEnd must be called on that
        // same thread.
        lock.writeLock().lock();
        batchEdit = true;
    }

    /**
     * Batch edit end commits any pending override edits and then resumes persisting overrides
     * directly.
     */
    public void batchEditEnd() {
        try {
            // editor is non-null only if override was called during this batch.
            if (editor != null) {
                this.editor.commit();
                this.editor = null;
            }
        } finally {
            // Runs in finally so the lock is released even if commit throws.
            batchEdit = false;
            lock.writeLock().unlock();
        }
    }

    public void logSettings() {
        if (logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Device settings for: brand=");
            sb.append(Build.BRAND.toLowerCase());
            sb.append(", model=");
            sb.append(Build.MODEL.toLowerCase());
            sb.append("\n");
            // Taken after the Build fields are read. During init the calling thread already holds
            // the write lock, and reentrancy allows this.
            lock.readLock().lock();
            try {
                for (Map.Entry<?, ?> entry : settings.entrySet()) {
                    sb.append("    ");
                    sb.append(entry.getKey());
                    sb.append("=");
                    sb.append(entry.getValue());
                    sb.append("\n");
                }
            } finally {
                lock.readLock().unlock();
            }
            logger.debug(sb.toString());
        }
    }

    /**
     * The stored "version" ties saved overrides to one XML version. If it is missing, it is
     * recorded. If it differs, all overrides are cleared. If it matches, they are copied into
     * settings. For example, XML version "2" against stored "1" clears everything, so no overrides
     * apply on that run.
     */
    private void loadOverrides(Context context, String settingsVersion) {
        SharedPreferences prefs = context.getSharedPreferences(OVERRIDE_PREFS_NAME, Context.MODE_PRIVATE);
        String overrideVersion = prefs.getString(PREF_VERSION, null);

        if (overrideVersion == null) {
            logger.info("Creating new empty override preferences");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_VERSION, settingsVersion);
            editor.commit();
        } else if (!overrideVersion.equals(settingsVersion)) {
            logger.info("Clearing existing override preferences (settings version: " + settingsVersion
                    + ", overrides version: " + overrideVersion + ")");
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.putString(PREF_VERSION, settingsVersion);
            editor.commit();
        } else {
            @SuppressWarnings("unchecked")
            Map<String, Object> overrides = (Map<String, Object>) prefs.getAll();
            for (Map.Entry<String, Object> entry : overrides.entrySet()) {
                // Skips the version key so it never appears as a setting, and ignores values that
                // are not strings.
                if (entry.getValue() instanceof String && !entry.getKey().equals(PREF_VERSION)) {
                    settings.put(entry.getKey(), (String) entry.getValue());
                }
            }
        }
    }

    private void loadXmlSettings(Context context) {
        Map<String, Device> deviceSettings = new HashMap<String, Device>();
        // Remains "" when no default-settings tag is present, and that "" is what the override
        // version is compared against.
        String settingsVersion = "";
        Device currentDevice = null;
        XmlResourceParser xpp = null;
        // Accepted device ids. "" matches a device whose brand and model attributes are both
        // empty; a missing attribute concatenates as the text "null".
        Set<String> supportedDeviceIds = new HashSet<String>(3);
        supportedDeviceIds.add("");
        // For example, BRAND "Google" and MODEL "Pixel 5" give "googlepixel 5".
        supportedDeviceIds.add(generateBrandModelName());
        if (Host.debug()) {
            supportedDeviceIds.add("debug");
        }

        try {
            xpp = context.getResources().getXml(Host.getInstance().getDefaultDeviceSettingsXml());
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xpp.getName();
                    logger.debug("Start tag: " + tagName);
                    if (TAG_DEFAULT_SETTINGS.equals(tagName)) {
                        settingsVersion = parseDefaultSettings(xpp);
                    } else if (TAG_DEVICE.equals(tagName)) {
                        // If a device tag fails to match, currentDevice is reset so its setting
                        // tags are skipped. A repeated id replaces the earlier Device, and the
                        // earlier Device's settings are lost.
                        Device device = parseDevice(xpp);
                        if (supportedDeviceIds.contains(device.getId())) {
                            currentDevice = device;
                            deviceSettings.put(currentDevice.getId(), currentDevice);
                        } else {
                            currentDevice = null;
                        }
                    } else if (currentDevice != null && TAG_SETTING.equals(tagName)) {
                        // A setting is attached to the most recent matching device start tag,
                        // because nesting is not checked.
                        parseSetting(xpp, currentDevice);
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception ex) {
            // Settings parsed before the failure are still merged below.
            logger.error("Failed to parse device settings XML.", ex);
        } finally {
            if (xpp != null) {
                xpp.close();
            }
        }

        // Now we have all the settings loaded for the current device and common settings.
        // We now construct the final settings map by loading common, debug and brand-model settings
        // in that order so that later values override earlier values.

        Device device = deviceSettings.get("");
        if (device != null) {
            settings.putAll(device.getSettings());
        }

        if (Host.debug()) {
            device = deviceSettings.get("debug");
            if (device != null) {
                logger.warn("Loading debug settings");
                settings.putAll(device.getSettings());
            }
        }

        device = deviceSettings.get(generateBrandModelName());
        if (device != null) {
            settings.putAll(device.getSettings());
        }

        // Overrides are applied after the XML layers so saved values win.
        loadOverrides(context, settingsVersion);
        logSettings();
    }

    private String parseDefaultSettings(XmlResourceParser xpp) {
        String version = xpp.getAttributeValue(null, ATTR_VERSION);
        // A missing attribute becomes "", so the version comparison in loadOverrides never sees
        // null.
        if (version == null) {
            version = "";
        }

        return version;
    }

    private Device parseDevice(XmlResourceParser xpp) {
        String brand = xpp.getAttributeValue(null, ATTR_BRAND);
        String model = xpp.getAttributeValue(null, ATTR_MODEL);
        return new Device(brand, model);
    }

    private void parseSetting(XmlResourceParser xpp, Device device) {
        String name = xpp.getAttributeValue(null, TAG_SETTING_NAME);
        String value = xpp.getAttributeValue(null, TAG_SETTING_VALUE);
        device.addSetting(name, value);
    }

    private String generateBrandModelName() {
        // There is no separator, so brand "ab" with model "c" gives the same id as brand "a" with
        // model "bc".
        return Build.BRAND.toLowerCase() + Build.MODEL.toLowerCase();
    }

    private void persistOverride(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(OVERRIDE_PREFS_NAME, Context.MODE_PRIVATE);
        // A new editor is made when none is pending; a pending batch editor is reused.
        if (editor == null) {
            editor = prefs.edit();
        }

        editor.putString(key, value);

        // If not batch editing then update immediately
        if (!batchEdit) {
            editor.commit();
            editor = null;
        }
    }

    /**
     * Holds the settings parsed for one device tag; the device id is brand and model concatenated.
     */
    private class Device {

        private String brand;
        private String model;
        private Map<String, String> settings = new HashMap<String, String>();

        public Device(String brand, String model) {
            this.brand = brand;
            this.model = model;
        }

        public String getId() {
            return brand + model;
        }

        public void addSetting(String name, String value) {
            // A repeated name within one device keeps the later value.
            settings.put(name, value);
        }

        public Map<String, String> getSettings() {
            return settings;
        }

    }

}
