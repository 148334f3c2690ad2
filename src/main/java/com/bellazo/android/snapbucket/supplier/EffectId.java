/*
 * Identifies an effect by UUID and category, with an optional display name that equals and
 * hashCode ignore. It is Parcelable: writeToParcel writes uuid, category and name, and the
 * protected Parcel constructor reads them back in that same order.
 */
package com.bellazo.android.snapbucket.supplier;

import android.os.Parcel;
import android.os.Parcelable;

import com.bellazo.android.commons.Host;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Identifies an effect record contained in a supply/registry.
 * <p>
 * A <b>Name</b>, <b>EffectCategory</b>, and <b>UUID</b> specify the EffectId.
 * The Name is a display label for the EffectId and takes no part in equality;
 * the EffectCategory and the UUID together identify the effect.
 */
public class EffectId implements Parcelable {

    /**
     * uuid and category have no setters, so equality and hash code cannot change after
     * construction while name can.
     */
    private String uuid;
    private EffectCategory effectCategory;
    /**
     * Stays null when the two-argument constructor is used.
     */
    private String name;

    public EffectId(String uuid, EffectCategory effectCategory) {
        this.uuid = uuid;
        this.effectCategory = effectCategory;
    }

    public EffectId(String uuid, EffectCategory effectCategory, int nameResId) {
        this(uuid, effectCategory);
        // The resource string is looked up once here and not refreshed later.
        this.name = Host.getString(nameResId);
    }

    public EffectId(String uuid, EffectCategory effectCategory, String name) {
        this(uuid, effectCategory);
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public EffectCategory getEffectCategory() {
        return effectCategory;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;

        if (obj == null) {
            equal = false;
        } else if (obj == this) {
            equal = true;
        } else {
            // Requiring the exact same class means an instance of a subclass never equals a plain
            // EffectId with the same uuid and category.
            if (obj.getClass() != getClass()) {
                equal = false;
            } else {
                EffectId rhs = (EffectId) obj;
                equal = new EqualsBuilder().append(this.uuid, rhs.uuid).append(this.effectCategory, rhs.effectCategory).isEquals();
            }
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so ids differing only in name share a hash.
        return new HashCodeBuilder(6521, 5273).append(uuid).append(effectCategory).toHashCode();
    }

    @Override
    public String toString() {
        return "uuid: " + uuid + ", effectCategory: " + effectCategory + ", name: \"" + name + "\"";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        EffectCategory.writeParcel(effectCategory, dest);
        dest.writeString(name);
    }

    public static Parcelable.Creator<EffectId> CREATOR = new Parcelable.Creator<EffectId>() {
        @Override
        public EffectId createFromParcel(Parcel source) {
            return new EffectId(source);
        }

        @Override
        public EffectId[] newArray(int size) {
            return new EffectId[size];
        }
    };

    protected EffectId(Parcel in) {
        this.uuid = in.readString();
        // The category goes through EffectCategory's name-based parcel helpers, so a null category
        // round-trips as null.
        this.effectCategory = EffectCategory.readParcel(in);
        this.name = in.readString();
    }
}
