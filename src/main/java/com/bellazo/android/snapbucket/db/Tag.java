/*
 * Persists a tag belonging to a Snap as an ORMLite row in the tag table, exposes it through the
 * AbstractTag API model, and carries it between Android components as a Parcelable. The tag's kind
 * is held twice. It is stored as the indexed typeName string that ORMLite persists, and as a
 * cached SBType enum that setSBType keeps in step and getSBType rebuilds lazily. appliesTo and
 * appliedTo are bit sets of ImageType flag values, read and written through paired getter and
 * setter methods. Parceling writes the fields in a fixed order that the Parcel constructor reads
 * back in the same order, and the snap reference is not parceled.
 */
package com.bellazo.android.snapbucket.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bellazo.api.service.model.AbstractTag;

import java.util.Collection;
import java.util.Date;

/**
 * Model object for a tag attached to a {@link Snap}.
 */
@DatabaseTable(tableName = "tag")
public class Tag extends AbstractTag implements Parcelable {

	public static final String TABLE = "tag";

	// Column Names

	public static final String COL_ID = "_id";
	public static final String COL_SNAP_ID = "snap_id";
	public static final String COL_APPLIES_TO = "applies_to";
	public static final String COL_APPLIED_TO = "applied_to";
	public static final String COL_TYPE_NAME = "type_name";
	public static final String COL_TAG_DATA = "tag_data";
	public static final String COL_TAG_TEXT = "tag_text";
	public static final String COL_TAG_URL = "tag_url";

	public static final String COL_TAGGED = "tagged";
	public static final String COL_CREATED = "created";
	public static final String COL_MODIFIED = "modified";

	// Column Definitions
	@DatabaseField(columnName = COL_ID, generatedId = true)
	public int id;

	/**
	 * Foreign key to the owning Snap: ORMLite stores the snap's id in snap_id, and canBeNull=false
	 * makes the column NOT NULL, so a tag cannot be saved without a snap.
	 */
	@DatabaseField(columnName = COL_SNAP_ID, foreign = true, canBeNull=false)
	public Snap snap;

	/**
	 * Bit set of ImageType flag values; for example, Original together with Processed is 0x01 |
	 * 0x02 = 0x03.
	 */
	@DatabaseField(columnName = COL_APPLIES_TO)
	public int appliesTo;

	/**
	 * True only when every bit of flagValue is set: with appliesTo 0x01, asking for 0x01 gives
	 * true and asking for 0x03 gives false; a flagValue of 0 always gives true.
	 */
	public boolean getAppliesTo(int flagValue) {
		return ( this.appliesTo & flagValue ) == flagValue;
	}
	
	/**
	 * Sets or clears only the bits in flagValue and leaves the others alone: starting from 0x03,
	 * clearing 0x01 leaves 0x02.
	 */
	public void setAppliesTo(int flagValue, boolean value){
		if(value){
			this.appliesTo |= flagValue;
		} else {
			this.appliesTo &= ~flagValue;
		}
	}
	
	/**
	 * Flag bits for appliesTo and appliedTo; each value is a distinct single bit, so they can be
	 * combined with OR.
	 */
	public enum ImageType {
		Original(0x01),
		Processed(0x02)
		;
		
		private int flagValue;
		private ImageType(int flagValue){
			this.flagValue = flagValue;
		}
		
		public int flagValue(){
			return this.flagValue;
		}
	}

	/**
	 * A separate bit set that uses the same ImageType flags and the same bit rules as appliesTo.
	 */
	@DatabaseField(columnName = COL_APPLIED_TO)
	public int appliedTo;
	
	public boolean getAppliedTo(int flagValue) {
		return ( this.appliedTo & flagValue ) == flagValue;
	}
	
	public void setAppliedTo(int flagValue, boolean value){
		if(value){
			this.appliedTo |= flagValue;
		} else {
			this.appliedTo &= ~flagValue;
		}
	}

	/**
	 * Holds SBType.name() and is indexed for lookups by type; getSBType parses it back, so it must
	 * match an SBType constant exactly.
	 */
	@DatabaseField(columnName = COL_TYPE_NAME, index=true)
	public String typeName;

	@DatabaseField(columnName = COL_TAG_DATA)
	public String tagData;

	@DatabaseField(columnName = COL_TAG_TEXT)
	public String tagText;
	
	@DatabaseField(columnName = COL_TAG_URL)
	public String tagUrl;

	/**
	 * DATE_LONG stores the date as epoch milliseconds in a numeric column; created and modified
	 * below are stored the same way.
	 */
	@DatabaseField(columnName = COL_TAGGED, dataType = DataType.DATE_LONG)
	public Date tagged;

	@DatabaseField(columnName = COL_CREATED, dataType = DataType.DATE_LONG)
	public Date created;

	@DatabaseField(columnName = COL_MODIFIED, dataType = DataType.DATE_LONG)
	public Date modified;

	/**
	 * Enumeration defining the possible types of tags Snapbucket recognizes.
	 */
	public static enum SBType {
		/**
		 * The first five kinds all map to Type.DEFAULT, so getType cannot tell them apart; only
		 * WHERE and the two WHO kinds have an API type of their own.
		 */
		SNAPBUCKET(Type.DEFAULT),
		SNAPBUCKET_SET(Type.DEFAULT),
		SNAPBUCKET_EFFECT(Type.DEFAULT),
		SNAPBUCKET_UUID(Type.DEFAULT), 
		PROMO(Type.DEFAULT),
		WHERE(Type.WHERE),
		WHO_PHOTOBUCKET(Type.WHO_PHOTOBUCKET),
		WHO_FACEBOOK(Type.WHO_FACEBOOK);

	    private Type apiType = null;
	    
	    SBType(Type apiType) {
	            this.apiType = apiType;
	    }

	    public Type getAPIType() {
	    	return this.apiType;
	    }

	};
	
	/**
	 * No-argument constructor for ORMLite.
	 */
	Tag() {
	}

	/**
	 * Creates a tag for a specific {@link Snap}.
	 * 
	 * @param snap the snap that will receive this tag
	 * @param type the type of tag being created.
	 */
	public Tag(Snap snap, SBType type) {
		this.snap = snap;
		// Goes through setSBType so typeName is filled for persistence as well as the cached enum;
		// a null type throws NullPointerException from type.name().
		setSBType(type);
	}
	
	/**
	 * Restores a {@link Tag} written by {@link #writeToParcel(Parcel, int)}.
	 */
	private Tag(Parcel in){
	    // Reads must follow writeToParcel's order exactly; snap is not parceled, so it stays null
	    // on a restored tag.
	    this.id = in.readInt();
	    this.appliesTo = in.readInt();
	    this.appliedTo = in.readInt();
	    this.typeName = in.readString();
	    this.tagData = in.readString();
	    this.tagText = in.readString();
	    this.tagUrl = in.readString();

	    long ts = in.readLong();
	    // Long.MIN_VALUE is the marker writeToParcel writes for a null date: any other value
	    // becomes a Date, and the marker leaves the field null.
	    if(ts > Long.MIN_VALUE){
	    	this.tagged = new Date(ts);
	    }
	    
	    ts = in.readLong();
	    if(ts > Long.MIN_VALUE){
	    	this.created = new Date(ts);
	    }

	    ts = in.readLong();
	    if(ts > Long.MIN_VALUE){
	    	this.modified = new Date(ts);
	    }
	    
	    // A null string means sbType was not cached when written; getSBType then rebuilds it from
	    // typeName on first use.
	    String type = in.readString();
	    if(type != null){
	    	this.sbType = SBType.valueOf(type);
	    }
	}
	
	public static Collection<com.bellazo.api.service.model.Tag> asAPITags(
			Collection<Tag> tags) {
		// Returns the same collection object under a different element type through an unchecked
		// cast, so no copy is made.
		return (Collection<com.bellazo.api.service.model.Tag>) ((Collection<?>) tags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
	      out.writeInt(id);
	      out.writeInt(appliesTo);
	      out.writeInt(appliedTo);
	      out.writeString(typeName);
	      out.writeString(tagData);
	      out.writeString(tagText);
	      out.writeString(tagUrl);
	      // Null dates are written as Long.MIN_VALUE so the reader can tell them apart from real
	      // timestamps.
	      out.writeLong(tagged != null ? tagged.getTime() : Long.MIN_VALUE);
	      out.writeLong(created != null ? created.getTime() : Long.MIN_VALUE);
	      out.writeLong(modified != null ? modified.getTime() : Long.MIN_VALUE);
	      // Writes the cached enum rather than typeName: a tag loaded by ORMLite whose getSBType
	      // was never called writes null here.
	      out.writeString(sbType != null ? sbType.toString() : null);
	}
	
	  /**
	   * Android looks up this static CREATOR field by name to rebuild Tags from a Parcel.
	   */
	  public static Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
	        public Tag createFromParcel(Parcel in) {
	            return new Tag(in);
	        }

	        public Tag[] newArray(int size) {
	            return new Tag[size];
	        }
	    };

	/**
	 * This tag reports no contact and no area: getHasArea and hasArea return false, and every
	 * corner coordinate is 0.
	 */
	@Override
	public String getContact() {
		return null;
	}

	@Override
	public boolean getHasArea() {
		return false;
	}

	@Override
	public float getBottomRightX() {
		return 0;
	}

	@Override
	public float getBottomRightY() {
		return 0;
	}

	private SBType sbType;
	
	public SBType getSBType() {
		// Parses typeName lazily on first use; valueOf throws IllegalArgumentException for an
		// unknown name and NullPointerException when typeName is null.
		if ( sbType == null ) {
			sbType = SBType.valueOf( this.typeName );
		}
		return sbType; 
	}

	public void setSBType( SBType type ) {
		this.sbType = type;
		// Keeps typeName, the persisted column, in step with the cached enum.
		this.typeName = type.name();
	}
	
	public String getTagId() {
		return null;
	}

	public String getTagText() {
		return this.tagText;
	}

	public void setTagText(String text){
		this.tagText = text;
	}

	@Override
	public Type getType() {
		// Maps through SBType, so a PROMO tag reports Type.DEFAULT; it inherits getSBType's
		// exceptions when typeName is unset or unknown.
		return getSBType().getAPIType();
	}

	public String getTagUrl() {
		return this.tagUrl;
	}
	
	public void setTagUrl(String url){
		this.tagUrl = url;
	}
	
	@Override
	public float getTopLeftX() {
		return 0;
	}

	@Override
	public float getTopLeftY() {
		return 0;
	}

	@Override
	public String getData() {
		return tagData;
	}

	@Override
	public String getId() {
		return null;
	}

	@Override
	public String getText() {
		return this.tagText;
	}

	@Override
	public String getUrl() {
		return this.tagUrl;
	}

	public boolean hasArea() {
		return false;
	}
	
	/**
	 * Compact form with only id, typeName and tagText, for example "id=5, typeName=WHERE,
	 * tagText=Home".
	 */
	public String toStringShort(){
		StringBuilder buf = new StringBuilder();
		buf.append("id=");
		buf.append(this.id);
		buf.append(", typeName=");
		buf.append(this.typeName);
		buf.append(", tagText=");
		buf.append(this.tagText);
		return buf.toString();
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("id=");
		buf.append(this.id);
		buf.append(", snapId=");
		// Prints the snap's id rather than the Snap itself, and null when no snap is attached, as
		// after unparceling.
		buf.append(this.snap == null ? null : this.snap.id);
		buf.append(", appliesTo=");
		buf.append(this.appliesTo);
		buf.append(", appliedTo=");
		buf.append(this.appliedTo);
		buf.append(", typeName=");
		buf.append(this.typeName);
		buf.append(", tagText=");
		buf.append(this.tagText);
		buf.append(", tagUrl=");
		buf.append(this.tagUrl);
		buf.append(", tagged=");
		buf.append(this.tagged);
		buf.append(", created=");
		buf.append(this.created);
		buf.append(", modified=");
		buf.append(this.modified);
		return buf.toString();
	}

}
