/*
 * Identifies an effect set: an EffectId in the SETS category with a database ID and an ordered
 * list of component effects. putSetComponent keeps at most one component per category, refuses
 * sets as components and re-sorts the list with a shared EffectIdSetOrder after each change. A
 * database ID of -1 means the set is not persisted. The parcel form writes the parent fields, then
 * the database ID, then the component list, and the parcel constructor reads them back in that
 * order.
 */
package com.bellazo.android.snapbucket.supplier;

import android.os.Parcel;
import android.os.Parcelable;

import com.bellazo.android.commons.Host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Encapsulates a systematic combination of multiple effects.
 */
public class SetId extends EffectId {
    /**
     * Parcelable looks up this CREATOR field by name; it rebuilds instances through the parcel
     * constructor.
     */
    public static Parcelable.Creator<SetId> CREATOR = new Parcelable.Creator<SetId>() {

        @Override
        public SetId[] newArray(int size) {
            return new SetId[size];
        }

        @Override
        public SetId createFromParcel(Parcel source) {
            return new SetId(source);
        }
    };

    private static final EffectIdSetOrder order = new EffectIdSetOrder();
    private long databaseId;
    private List<EffectId> setComponents = new ArrayList<EffectId>();

    /**
     * Parcel constructor.
     *
     * @param source
     */
    public SetId(Parcel source) {
        super(source);
        // By the time this runs, the field initializer has already created setComponents, which
        // readTypedList fills. The read components bypass putSetComponent, so their order and
        // uniqueness come from the writer.
        databaseId = source.readLong();
        source.readTypedList(setComponents, EffectId.CREATOR);
    }

    /**
     * A null array leaves the set empty. Each component goes through putSetComponent, so if the
     * array holds two FILTERS entries, only the later one remains.
     */
    public SetId(String uuid, long databaseId, String name, EffectId[] setComponents) {
        super(uuid, EffectCategory.SETS, name);
        this.databaseId = databaseId;

        if (setComponents != null) {
            for (EffectId setComponent : setComponents) {
                putSetComponent(setComponent);
            }
        }
    }

    /**
     * Resource-based constructors resolve the name through Host and pass -1, marking the set as
     * not persisted.
     */
    public SetId(String uuid, int resourceId) {
        this(uuid, -1, Host.getString(resourceId));
    }

    public SetId(String uuid, int resourceId, EffectId[] setComponents) {
        this(uuid, -1, Host.getString(resourceId), setComponents);
    }

    public SetId(String uuid, String name, EffectId[] setComponents) {
        this(uuid, -1, name, setComponents);
    }

    public SetId(String uuid, long databaseId, String name) {
        this(uuid, databaseId, name, null);
    }

    /**
     * Any value other than -1, including 0, counts as persisted.
     */
    public boolean isPersisted() {
        return databaseId != -1l;
    }

    //-- Getters and Setters --//

    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long id) {
        this.databaseId = id;
    }

    //-- Business methods --//

    public void putSetComponent(EffectId setComponent) {
        // Reject:
        // 1. set IDs and set-category components
        // 2. already contained components
        if (setComponent instanceof SetId
                ||
                setComponent.getEffectCategory() == EffectCategory.SETS
                || setComponents.contains(setComponent)) {
            return;
        }

        // Remove already existing components similar to the argument, if any
        removeSetComponent(setComponent.getEffectCategory(), false);

        // Add the object
        setComponents.add(setComponent);
        // The removal above skips sorting because the list is sorted once here, after the add;
        // replacing a FILTERS component, for example, leaves one FILTERS entry in its sorted
        // place.
        Collections.sort(setComponents, order);
    }

    public void removeSetComponent(EffectId setComponent) {
        removeSetComponent(setComponent.getEffectCategory(), true);
    }

    public void removeSetComponent(EffectCategory category) {
        removeSetComponent(category, true);
    }

    /**
     * Removes every component of the category, not only an equal one, so
     * removeSetComponent(EffectId) drops whatever shares its argument's category.
     */
    private void removeSetComponent(EffectCategory category, boolean doSort) {
        Iterator<EffectId> iter = setComponents.iterator();
        while (iter.hasNext()) {
            if (iter.next().getEffectCategory().equals(category)) {
                iter.remove();
            }
        }
        // Sort
        if (doSort) {
            Collections.sort(setComponents, order);
        }
    }


    /**
     * Returns the internal list itself; changes made through it skip the checks and sorting in
     * putSetComponent.
     */
    public List<EffectId> getSetComponents() {
        return setComponents;
    }



    /**
     * The copy gets its own list but shares the component EffectId objects, which are re-added
     * through putSetComponent.
     */
    public SetId copy() {
        SetId copy = new SetId(this.getUuid(), this.databaseId, this.getName());
        List<EffectId> effects = this.getSetComponents();
        for (EffectId effectId : effects) {
            copy.putSetComponent(effectId);
        }
        return copy;
    }

    //-- Overridden methods --//

    /* (non-Javadoc)
      * @see com.bellazo.android.snapbucket.supplier.EffectId#equals(java.lang.Object)
      */

    @Override
    public boolean equals(Object obj) {
        // Sets with the same components but different database IDs are unequal here;
        // equalsCombination compares the components only.
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        SetId rhs = (SetId) obj;
        return new EqualsBuilder()
                .appendSuper(super.equals(obj))
                .append(this.databaseId, rhs.databaseId)
                .append(this.setComponents, rhs.setComponents)
                .isEquals();
    }

    public boolean equalsCombination(SetId anotherCombination) {
        return setComponents.equals(anotherCombination.getSetComponents());
    }

    /* (non-Javadoc)
      * @see com.bellazo.android.snapbucket.supplier.EffectId#hashCode()
      */

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, keeping the two consistent.
        return new HashCodeBuilder(1451, 4783)
                .appendSuper(super.hashCode())
                .append(databaseId)
                .append(setComponents)
                .toHashCode();
    }

    /* (non-Javadoc)
      * @see com.bellazo.android.snapbucket.supplier.EffectId#writeToParcel(android.os.Parcel, int)
      */

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // This order must match the reads in the parcel constructor.
        dest.writeLong(databaseId);
        dest.writeTypedList(setComponents);
    }

}
