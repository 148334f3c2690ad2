/*
 * Defines the five effect categories, each carrying singular and plural display names and two
 * drawable ids, with lookup by display name and conversion to and from a Parcel.
 */
package com.bellazo.android.snapbucket.supplier;

import android.os.Parcel;

import com.bellazo.android.commons.Host;
import com.bellazo.android.snapbucket.R;

public enum EffectCategory {
    /**
     * Declaration order is the ordinal order the set-order comparators sort by, so reordering
     * constants changes that sort; the names come from Host.getString once, when the enum class
     * initializes.
     */
    SETS(
            Host.getString(R.string.effect_category_set),
            Host.getString(R.string.effect_category_sets),
            R.drawable.btn_sets,
            R.drawable.reward_locked_set),

    FILTERS(
            Host.getString(R.string.effect_category_filter),
            Host.getString(R.string.effect_category_filters),
            R.drawable.btn_filters,
            R.drawable.reward_locked_filter),

    EFFECTS(
            Host.getString(R.string.effect_category_effect),
            Host.getString(R.string.effect_category_effects),
            R.drawable.btn_effects,
            R.drawable.reward_locked_effect),

    VIGNETTES(
            Host.getString(R.string.effect_category_vignette),
            Host.getString(R.string.effect_category_vignettes),
            R.drawable.btn_vignettes,
            R.drawable.reward_locked_vignette),

    FRAMES(
            Host.getString(R.string.effect_category_frame),
            Host.getString(R.string.effect_category_frames),
            R.drawable.btn_frames,
            R.drawable.reward_locked_frame);

    private String singularName;
    private String pluralName;
    private int iconId;
    private int lockedIconId;

    // Gets enum member by the singular name of the enum member.
    public static EffectCategory fromName(String name, boolean caseInsensitive) {
        // Scans in declaration order and returns the first constant whose singular display name
        // matches, or null; it never matches the plural name or the constant name, so the result
        // depends on the localized strings.
        EffectCategory category = null;
        for (EffectCategory testCategory : EffectCategory.values()) {
            boolean found = caseInsensitive ? testCategory.singularName.equalsIgnoreCase(name) : testCategory.singularName.equals(name);
            if (found) {
                category = testCategory;
                break;
            }
        }
        return category;
    }

    // Reads enum member name as string and converts to enum member.
    public static EffectCategory readParcel(Parcel in) {
        String categoryName = in.readString();
        // Expects the constant name written by writeParcel; a null string gives null and any other
        // unknown string makes valueOf throw IllegalArgumentException.
        return categoryName == null ? null : EffectCategory.valueOf(categoryName);
    }

    // Writes enum member name as string.
    public static void writeParcel(EffectCategory category, Parcel out) {
        // Writes name() rather than the localized name, so the parcel reads back independently of
        // display language.
        String categoryName = category == null ? null : category.name();
        out.writeString(categoryName);
    }

    private EffectCategory(String singularName, String pluralName, int iconResId, int lockedIconResId) {
        this.singularName = singularName;
        this.pluralName = pluralName;
        this.iconId = iconResId;
        this.lockedIconId = lockedIconResId;
    }

    public String getSingularName() {
        return singularName;
    }

    public String getPluralName() {
        return pluralName;
    }

    public int getIconId() {
        return iconId;
    }

    public int getLockedIconId() {
        return lockedIconId;
    }

}
