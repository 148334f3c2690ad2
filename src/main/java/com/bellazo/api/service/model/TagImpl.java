package com.bellazo.api.service.model;

import java.io.Serializable;

import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A <code>TagImpl</code> is attached to an media item as metadata.
 */
public class TagImpl extends AbstractTag implements Serializable, Tag
{
    /**
     * Kept fixed so that serialized tags can still be read back. Changing it makes older
     * serialized data fail to deserialize.
     */
    private static final long serialVersionUID = -4773169332253722491L;

    private String text;
    private String url;
    private String data;
    private Tag.Type type;
    private String id;
    private String contact;
    private boolean hasArea;
    private float topLeftX;
    private float topLeftY;
    private float bottomRightX;
    private float bottomRightY;
    
    /**
     * Default constructor that intializes type for default.
     */
    public TagImpl()
    {
        // Every constructor starts with DEFAULT, so type is null only after setType(null) or an
        // unknown tagtype in fromJson.
        type = Type.DEFAULT;
    }

    /**
     * Convenience constructor to quickly set the text and url. The type is
     * defaulted to DEFAULT.
     * 
     * @param text
     * @param url
     */
    public TagImpl(String text, String url)
    {
        this.text = text;
        this.url = url;
        this.type = Type.DEFAULT;
    }

    /**
     * Convenience constructor to quickly set the type, text and url.
     * 
     * @param type
     * @param text
     * @param url
     */
    public TagImpl(Type type, String text, String url)
    {
        this(text, url);
        // The delegated constructor sets DEFAULT first, and this line then replaces it, null
        // included.
        this.type = type;
    }
    
    public String getData()
    {
        return data;
    }

    /**
     * @param data
     *            The data to set.
     */
    public void setData(String data)
    {
        this.data = data;
    }

    /**
     * @return Returns the id.
     */
    public String getId()
    {
        return id;
    }

    /**
     * @param id
     *            The id to set.
     */
    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * @return Returns the text.
     */
    public String getText()
    {
        return text;
    }

    /**
     * @param text
     *            The text to set.
     */
    public void setText(String text)
    {
        this.text = text;
    }

    /**
     * @return Returns the type.
     */
    public Type getType()
    {
        return type;
    }

    /**
     * @param type
     *            The type to set.
     */
    public void setType(Type type)
    {
        this.type = type;
    }

    /**
     * @return Returns the url.
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * @param url
     *            The url to set.
     */
    public void setUrl(String url)
    {
        this.url = url;
    }
    
    public String getContact() {
    	return contact;
	}

    /**
	 * @param contact
	 */
	public void setContact(String contact) {
		this.contact = contact;
	}

	public boolean getHasArea() {
		return hasArea;
	}

	/**
	 * @param hasArea
	 */
	public void setHasArea(boolean hasArea) {
		this.hasArea = hasArea;
	}

	public float getTopLeftX() {
		return topLeftX;
	}

	/**
	 * @param topLeftX
	 */
	public void setTopLeftX(float topLeftX) {
		this.topLeftX = topLeftX;
	}

	public float getTopLeftY() {
		return topLeftY;
	}

	/**
	 * @param topLeftY
	 */
	public void setTopLeftY(float topLeftY) {
		this.topLeftY = topLeftY;
	}

	public float getBottomRightX() {
		return bottomRightX;
	}

	/**
	 * @param bottomRightX
	 */
	public void setBottomRightX(float bottomRightX) {
		this.bottomRightX = bottomRightX;
	}

	public float getBottomRightY() {
		return bottomRightY;
	}

	/**
	 * @param bottomRightY
	 */
	public void setBottomRightY(float bottomRightY) {
		this.bottomRightY = bottomRightY;
	}

	/**
	 * Sets the area with the given coordinates of the tag
	 * 
	 * @param topLeftX
	 * @param topLeftY
	 * @param bottomRightX
	 * @param bottomRightY
	 */
	public void setTagArea(float topLeftX, float topLeftY, float bottomRightX, float bottomRightY) {
		// Only this method sets hasArea to true. The single-coordinate setters leave hasArea as it
		// was, and coordinate order is not checked.
		this.topLeftX = topLeftX;
		this.topLeftY = topLeftY;
		this.bottomRightX = bottomRightX;
		this.bottomRightY = bottomRightY;
		this.hasArea = true;
	}
	
	/**
	 * Returns a TagImpl created from a JSON object
	 * 
	 * @param json
	 * 			valid JSON object representing a tag
	 * @return TagImpl
	 * 			instance
	 * @throws JSONException
	 */
	public static TagImpl fromJson(JSONObject json) throws JSONException{
		// Only "tag" and "tagtype" are required. A missing coordinate becomes NaN through
		// optDouble. hasArea is never set here, so it stays false even when coordinates are
		// present. An unknown tagtype leaves type null.
		TagImpl tag = new TagImpl();
		
		tag.setId(json.optString("tagid", null));
	    tag.setText(json.getString("tag"));
	    tag.setData(json.optString("tagobject", null));
	    tag.setBottomRightX((float) json.optDouble("bottomRightX"));
	    tag.setBottomRightY((float) json.optDouble("bottomRightY"));
	    tag.setTopLeftX((float) json.optDouble("topLeftX"));
	    tag.setTopLeftY((float) json.optDouble("topLeftY"));
	    tag.setType(Type.fromValue(json.getString("tagtype")));
	    tag.setUrl(json.optString("url", null));
	    
	    return tag;
	}
    
    @Override
    public String toString()
    {
        // Only id and text are included in the output.
        ToStringBuilder sb = new ToStringBuilder(this, new StandardToStringStyle());
        sb.append(id);
        sb.append(text);
        return sb.toString();
    }
}
