package com.bellazo.android.commons.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.LoginManager;
import com.bellazo.android.commons.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * POJO representing a sharing destination, such as a service integrated through an API, the
 * system's native share mechanism or a contest.
 */
public class SharingService {

    /**
     * A prefix plus serviceName forms a preference key, e.g. "share_dest_auto_share_" + "twitter"
     * gives "share_dest_auto_share_twitter". A new prefix must also be added to PREF_KEY_PREFIXES.
     */
    public static final String SHARE_DEST_DEFAULT_ON = "share_dest_default_on_";
    public static final String SHARE_DEST_AUTO_SHARE = "share_dest_auto_share_";
    public static final String SHARE_DEST_ACCT_NAME = "share_dest_acct_name_";
    public static final String SHARE_DEST_USAGE_MEMORY = "share_dest_usage_memory_";

    /**
     * Shared immutable empty list; adding to it throws UnsupportedOperationException.
     */
    public static final List<SharingService> NONE = Collections.emptyList();

    public static final SharingService FACEBOOK = new SharingService(SharingMechanism.API, "facebook",
            "Facebook", new MediaPack(R.drawable.share_facebook_icon_on,
                    R.drawable.share_facebook_icon_off, R.string.share_facebook_name));

    public static final SharingService TWITTER = new SharingService(SharingMechanism.API, "twitter",
            "Twitter", new MediaPack(R.drawable.share_twitter_icon_on, R.drawable.share_twitter_icon_off,
                    R.string.share_twitter_name));

    /**
     * Not configurable, so isConfigured is always true for NATIVE.
     */
    public static final SharingService NATIVE = new SharingService(SharingMechanism.SYSTEM, "native",
            "Native", new MediaPack(R.drawable.share_email_icon_on, R.drawable.share_email_icon_off,
                    R.string.share_email_name), false);

    /**
     * Neither configurable nor memorable, so memorize never writes for CONTEST.
     */
    public static final SharingService CONTEST = new SharingService(SharingMechanism.IBEATYOU, "contest",
            "Contest", new MediaPack(R.drawable.share_contest_icon_on, R.drawable.share_contest_icon_off,
                    R.string.share_contest_name), false, false);

    // All services supported for the app
    public final static SharingService[] ALL;

    static {
        // ALL keeps this insertion order.
        List<SharingService> services = new ArrayList<SharingService>(2);
        services.add(FACEBOOK);
        services.add(TWITTER);
        services.add(NATIVE);
        services.add(CONTEST);
        ALL = services.toArray(new SharingService[services.size()]);
    }

    public static Map<String, SharingService> allServiceMap = null;

    /**
     * Get a map of service name to service for all supported services.
     * 
     * @return a map of service name to service for all supported services.
     */
    public static Map<String, SharingService> getAllServicesMap() {
        // Built on first call and then cached. Keys are serviceName, so two services with the same
        // name collapse to the later one in ALL.
        if (allServiceMap == null) {
            allServiceMap = new HashMap<String, SharingService>(ALL.length);
            for (SharingService service : ALL) {
                allServiceMap.put(service.serviceName, service);
            }
        }

        return allServiceMap;
    }

    /**
     * Defines the key prefixes to use for settings in Android SharedPreferences
     */
    public static final Set<String> PREF_KEY_PREFIXES;

    static {
        // Read-only set of the prefixes that mark sharing-destination keys in SharedPreferences.
        final Set<String> prefixes = new HashSet<String>(4);
        prefixes.add(SHARE_DEST_DEFAULT_ON);
        prefixes.add(SHARE_DEST_AUTO_SHARE);
        prefixes.add(SHARE_DEST_ACCT_NAME);
        prefixes.add(SHARE_DEST_USAGE_MEMORY);
        PREF_KEY_PREFIXES = Collections.unmodifiableSet(prefixes);
    }

    private SharingMechanism sharingMechanism;
    private String serviceName;
    private String friendlyName;
    private String accountName;
    private boolean isConfigurable = true;
    // Whether the user's selection of this service may be remembered
    private boolean isMemorable = true;
    private MediaPack mediaPack;

    public SharingService(SharingMechanism sharingMechanism, String serviceName, String friendlyName,
            MediaPack mediaPack) {
        this.sharingMechanism = sharingMechanism;
        this.serviceName = serviceName;
        this.friendlyName = friendlyName;
        this.mediaPack = mediaPack;
    }

    public SharingService(SharingMechanism sharingMechanism, String serviceName, String friendlyName,
            MediaPack mediaPack, boolean isConfigurable) {
        this(sharingMechanism, serviceName, friendlyName, mediaPack);
        this.isConfigurable = isConfigurable;
    }

    public SharingService(SharingMechanism sharingMechanism, String serviceName, String friendlyName,
            MediaPack mediaPack, boolean isConfigurable, boolean isMemorable) {
        this(sharingMechanism, serviceName, friendlyName, mediaPack, isConfigurable);
        this.isMemorable = isMemorable;
    }

    public SharingMechanism getSharingMechanism() {
        return sharingMechanism;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /**
     * Provides information on whether the service provided by this destination has been
     * configured. A service that is not configurable is always considered configured.
     * 
     * @return true if the sharing destination is not configurable or has an account name.
     */
    public boolean isConfigured() {
        // A configurable service counts as configured once any non-null account name is set, even
        // an empty one.
        return !isConfigurable || accountName != null;
    }

    /**
     * Static configuration will provide information on whether the destination can be
     * configured by the user.
     * 
     * @return true if the sharing destination can be configured.
     */
    public boolean isConfigurable() {
        return isConfigurable;
    }

    /**
     * Static configuration controls whether the user's selection of this sharing destination
     * may be memorized.
     * 
     * @return true if the selection of this sharing destination can be memorized.
     */
    public boolean isMemorable() {
        return isMemorable;
    }

    public String getDefaultOnKey() {
        return getDefaultOnKey(serviceName);
    }

    public String getAutoShareKey() {
        return getAutoShareKey(serviceName);
    }

    public String getAccountNameKey() {
        return getAccountNameKey(serviceName);
    }

    public static String getDefaultOnKey(String service_name) {
        return SHARE_DEST_DEFAULT_ON + service_name;
    }

    public static String getAutoShareKey(String service_name) {
        return SHARE_DEST_AUTO_SHARE + service_name;
    }

    public static String getAccountNameKey(String service_name) {
        return SHARE_DEST_ACCT_NAME + service_name;
    }

    public String getUsageMemoryKey() {
        return getUsageMemoryKey(serviceName);
    }

    public static String getUsageMemoryKey(String service_name) {
        return SHARE_DEST_USAGE_MEMORY + service_name;
    }

    public MediaPack getMediaPack() {
        return mediaPack;
    }

    /**
     * Recall whether the user's selection of this destination has been memorized
     * 
     * @return the memorized selection, false if none has been saved
     */
    public boolean getMemorizedSelection() {
        // Reads regardless of isMemorable or login state; a key never saved reads as false.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Host.getInstance()
                .getAppContext());
        return pref.getBoolean(getUsageMemoryKey(), false);
    }

    /**
     * Save whether the destination is selected, if it is memorable and the user is logged in.
     * 
     * @param selected true if selected
     */
    public void memorize(boolean selected) {
        // When not memorable or not logged in, nothing is written and any earlier value stays.
        if (isMemorable) {
            LoginManager loginManager = Host.getInstance().getLoginManager();
            if (loginManager.isLoggedIn()) {
                Context context = Host.getInstance().getAppContext();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean(getUsageMemoryKey(), selected);
                edit.commit();
            }
        }
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder needs odd numbers. Hash and equals use only serviceName and accountName.
        // setAccountName therefore changes the hash, so do not change it while the object sits in
        // a hash-based set or map.
        return new HashCodeBuilder(211, 491).append(serviceName).append(accountName).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Exact class match: a subclass instance never equals a plain SharingService.
        if (obj.getClass() != getClass()) {
            return false;
        }
        SharingService rhs = (SharingService) obj;
        return new EqualsBuilder().append(serviceName, rhs.serviceName)
                .append(accountName, rhs.accountName) //
                .isEquals();
    }

    /**
     * Android resource ids for the selected and unselected icons and the display-name string.
     */
    public static class MediaPack {
        private int iconOnId;
        private int iconOffId;
        private int displayNameId;

        public MediaPack(int iconOnId, int iconOffId, int displayNameId) {
            this.iconOnId = iconOnId;
            this.iconOffId = iconOffId;
            this.displayNameId = displayNameId;
        }

        public int getIconOnId() {
            return iconOnId;
        }

        public int getIconOffId() {
            return iconOffId;
        }

        public int getDisplayNameId() {
            return displayNameId;
        }
    }
}
