/*
 * Holds one media item's metadata, filled either by fromJson from an API JSON object or through
 * its setters, and derives related URLs from the stored url, thumbUrl and browseUrl. getOptimalUrl
 * and getDynamicUrl build resize URLs from the image url. The mobile getters rewrite the host
 * prefix through mobilizeUrl, and their overloads append query parameters through addExtraParams.
 * The path helpers strip the view query from the browse URL and parse the rest with java.net.URL.
 * getSilo and getApiSubdomain compute their values from the browse URL once and cache them, so the
 * browse URL must be set before either is first called.
 */
package com.bellazo.api.service.model;

import com.bellazo.api.util.JSONUtil;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This object holds details about a media object, such as image or video.
 */
public class Media implements Serializable
{
    /**Image Types
     * 
     */
    public enum Type
    {
        IMAGE("image"), VIDEO("video");

        private String type = null;

        private Type(String type)
        {
            this.type = type;
        }

        @Override
        public String toString()
        {
            return type;
        }

        /**
         * Convert the string type into the corresponding Media.Type
         * 
         * @param type
         * @return Media.Type that matches the string representation
         */
        public static Type parse(String type)
        {
            Type retType = null;

            Type[] types = Type.values();
            for (int i = 0; i < types.length; i++)
            {
                // Matching is exact and case-sensitive against the lowercase strings, so "Image"
                // or a null argument both end in the exception below.
                if (types[i].toString().equals(type))
                {
                	retType = types[i];
                    break;
                }
            }
            if (retType == null)
            {
                throw new IllegalArgumentException(type
                        + " is not a valid Media.Type");
            }
            return retType;
        }
    }

    /**
     * Prefixes tested by getDynamicUrl: a url starting with HTTP_IMG, HTTP_I or HTTP_GI has that
     * prefix swapped for HTTP_OIMG, HTTP_OI or HTTP_GOI respectively.
     */
    private static final String HTTP_OI = "http://oi";
    private static final String HTTP_GOI = "http://goi";
    private static final String HTTP_I = "http://i";
    private static final String HTTP_IMG = "http://img";
    private static final String HTTP_OIMG = "http://oimg";
    private static final String HTTP_GI = "http://gi";
    private static final String HTTP_RESIZE = "http://rs.bellazo.com/";
    private static Pattern SILO_PATTERN = Pattern
            .compile("(\\d*?|mg)\\.");
    
    
    /**
     * Read by getApiSubdomain only on its first call per instance, so changing it later does not
     * alter a subdomain that is already cached.
     */
    public static boolean USE_SILOED_API = true;
    private static String API_PREFIX = "api";

    private String url;
    private String username;
    private String thumbUrl;
    private String browseUrl;
    private Type type = Type.IMAGE;
    private String title;
    private String description;
    private String name;
    private Boolean _public = false;
    private Date uploadDate;
    private String mobileVideoUrl;
    private String shorUrl;
    /**
     * Lazy caches for getApiSubdomain and getSilo, where null means not yet computed; setBrowseUrl
     * does not reset them.
     */
    private String apiSubdomain;
    private String silo;
    private boolean sponsored;
    private int likesCount;
    private int commentCount;

    /**
     * Construct a dynamic url from the dimensions provided, constrained only
     * by the larger of the two.
     * 
     * @param width
     * @param height
     * @return the dynamic url, or null if this media has no url
     */
    public String getOptimalUrl(int width, int height)
    {
        //
        // determine which dimension is larger and use that to decide return
        // value
        //
        int _width = 0;
        int _height = 0;
        // Ties go to width: 300x200 and 200x200 keep only the width, giving "300x" and "200x",
        // while 200x300 gives "x300".
        if (width >= height)
        {
            _width = width;
            _height = 0;
        }
        else
        {
            _width = 0;
            _height = height;
        }
        return getDynamicUrl(_width, _height);
    }

    public String getDynamicUrl(int width, int height)
    {
        String result = null;
        if (url == null)
            return null;
        
        StringBuilder sb = new StringBuilder();
        sb.append(HTTP_RESIZE);
        {
            //
            // a dimension of zero or less is left out
            //
            if (width > 0)
            {
                sb.append(width);
            }
            sb.append('x');
            if (height > 0)
            {
                sb.append(height);
            }
        }
        sb.append("/a2j/");

        if (this.url.startsWith(HTTP_IMG))
        {
            sb.append(HTTP_OIMG).append(
                    url.substring(HTTP_IMG.length()));
        }
        else if (this.url.startsWith(HTTP_I))
        {
            sb.append(HTTP_OI).append(
                    url.substring(HTTP_I.length()));
        }
        else if (this.url.startsWith(HTTP_GI))
        {
            sb.append(HTTP_GOI).append(
                    url.substring(HTTP_GI.length()));
        }
        else
        {
            // Urls with none of the three prefixes are appended unchanged.
            sb.append(this.url);
        }

        result = sb.toString();

        return result;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getThumbUrl()
    {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl)
    {
        this.thumbUrl = thumbUrl;
    }

    public String getBrowseUrl()
    {
        return browseUrl;
    }

    public void setBrowseUrl(String browseUrl)
    {
        this.browseUrl = browseUrl;
    }

    public Type getType()
    {
        return type;
    }

    public void setType(Type type)
    {
        this.type = type;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Returns a Boolean that stays false unless set; setPublic(null) makes it return null.
     */
    public Boolean isPublic()
    {
        return _public;
    }

    public void setPublic(Boolean _public)
    {
        this._public = _public;
    }

    public Date getUploadDate()
    {
        return uploadDate;
    }

    public void setUploadDate(Date uploadDate)
    {
        this.uploadDate = uploadDate;
    }

    public String getMobileThumbUrl()
    {
        return mobilizeUrl(thumbUrl, "mobth");
    }
    
    public String getMobileThumbUrl(String extraParams)
    {
        String url = mobilizeUrl(this.thumbUrl, "mobth");
        return addExtraParams(url, extraParams);
    }

    public String getMobileUrl()
    {
        return mobilizeUrl(url, "mob");
    }

    public void setMobileVideoUrl(String mobileVideoUrl)
    {
        this.mobileVideoUrl = mobileVideoUrl;
    }

    public String getMobileVideoUrl()
    {
        return mobileVideoUrl;
    }
    
    public void setSponsored(boolean sponsored){
    	this.sponsored = sponsored;
    }
    
    public boolean isSponsored(){
    	return sponsored;
    }
    
    public void setLikesCount(int likesCount){
    	this.likesCount = likesCount;
    }
    
    public int getLikesCount(){
    	return this.likesCount;
    }
    
    public void setCommentCount(int commentCount){
    	this.commentCount = commentCount;
    }
    
	public int getCommentCount() {
		return commentCount;
	}
    
    public String getMobileUrl(String extraParams)
    {
        String url = mobilizeUrl(this.url, "mob");
        return addExtraParams(url, extraParams);
    }

    public String getEnhancedMobileThumbUrl()
    {
        return mobilizeUrl(thumbUrl, "emobth");
    }
    
    public String getEnhancedMobileThumbUrl(String extraParams)
    {
        String url = mobilizeUrl(this.thumbUrl, "emobth");
        return addExtraParams(url, extraParams);
    }

    public String getEnhancedMobileUrl()
    {
        return mobilizeUrl(url, "emob");
    }

    public String getEnhancedMobileUrl(String extraParams)
    {
        String url = mobilizeUrl(this.url, "emob");
        return addExtraParams(url, extraParams);
    }

    private String mobilizeUrl(String url, String mobile)
    {
        return (url == null) ? null : url.replaceAll(
                "^http://g?(s|i|th)([0-9]+|mg)\\.",
                "http://" + mobile + "$2.");
    }
    
    /**
     * Cuts the path at its last slash, so "/albums/a/b/pic.jpg" gives "/albums/a/b".
     */
    public String getAlbumPath() throws MalformedURLException{
    	String location = this.getPath();
    	return location.substring(0,location.lastIndexOf('/'));
    }
    
    public String getLocation() throws MalformedURLException{
    	// Splitting "/albums/a/b/u/s/pic.jpg" gives "", albums, a, b, u, s and pic.jpg; subList(4,
    	// size - 1) keeps u and s, so the result is "/u/s". A path of exactly five pieces gives
    	// "/", and fewer pieces make subList throw.
    	List<String> paths = Arrays.asList(this.getPath().split("/"));
    	StringBuffer locations = new StringBuffer("/");
    	locations.append(StringUtils.join(paths.subList(4, paths.size() - 1), '/'));    			
    	return locations.toString();
    }
    
    /**
     * Removes every occurrence of the view query, so ".../a/?action=view&current=pic.jpg" becomes
     * ".../a/pic.jpg". A null browse url throws NullPointerException.
     */
    public String getDirectFileAccessUrl(){
    	return this.getBrowseUrl().replace("?action=view&current=", "");
    }
    
    /**
     * Parsing with java.net.URL drops the scheme, the host and any remaining query, leaving only
     * the path that getAlbumPath and getLocation split.
     */
    public String getPath() throws MalformedURLException{
    	URL url = new URL(this.getDirectFileAccessUrl());
    	return url.getPath();
    }
    
    public String getShortUrl()
    {
    	return shorUrl;
    }
    
    public void setShortUrl(String shortUrl)
    {
    	this.shorUrl = shortUrl;
    }
     
    /**
     * Return the silo identifier for this media, taken from the browse url.
     * This can be an empty string, a number string or "mg". Using the silo
     * you can determine the appropriate api subdomain.
     * 
     * @return silo identifier
     */
    public String getSilo()
    {
	    	// The pattern has exactly one group, so the empty fallback is reached only when the
	    	// browse url contains no dot at all.
	    	if (silo == null)
	        {
	            Matcher m = SILO_PATTERN.matcher(getBrowseUrl());
	            if (m.find() && m.groupCount() >= 1)
	            {
	            	silo = m.group(1);
	            }
	            else
	            {
	            	silo = "";
	            }
	            
	        }
    	return silo;
    }
    
    /**
     * Using a media's browser URL determine which api subdomain to use.
     * 
     * @return the api subdomain for this media
     */
    public String getApiSubdomain()
    {
        // Cached like the silo. The host "s123.bellazo.com" with silo "123" gives
        // "api123.bellazo.com". With an empty silo, or with the flag off, it gives "api." plus
        // the whole host.
        if (apiSubdomain == null)
        {
        	try
            {
                URL url = new URL(getBrowseUrl());
                String domain = url.getHost();
                String silo = getSilo();
                if (USE_SILOED_API && silo.length() != 0)
                {
                    // Only the part from the first dot onward is kept, so the prefix plus silo
                    // replaces the host's first label; a host without a dot is appended whole.
                    int index = domain.indexOf('.');
                    String s = (index == -1) ? domain : domain.substring(index);
                    apiSubdomain = API_PREFIX + getSilo() + s;
                }
                else
                {
                    apiSubdomain = API_PREFIX + "." + domain;
                }
            }
            catch (MalformedURLException e)
            {
                // The checked exception is rethrown unchecked and nothing is cached, so the next
                // call parses again.
                throw new RuntimeException("Invalid URL: " + getBrowseUrl(), e);
            }
        }
        return apiSubdomain;
    }
    
    /**
     * Appends with "&" when the url already has a "?" after its first character, and with "?"
     * otherwise. For example, "a.jpg?v=1" plus "w=2" gives "a.jpg?v=1&w=2". Null or empty
     * extraParams leave the url as it is.
     */
    private String addExtraParams(String url, String extraParams)
    {
        StringBuffer newUrl = new StringBuffer(url);
        if (extraParams != null && !extraParams.equalsIgnoreCase(""))
        {
            if (url.indexOf("?") > 0)
                newUrl.append("&" + extraParams);
            else
                newUrl.append("?" + extraParams);
        }
        return newUrl.toString();
    }

    public static Media fromJson(JSONObject json)
            throws JSONException
    {
        Media media = new Media();
        // browseurl, url, thumb, title and description are required, and a missing one throws
        // JSONException; likesCount and commentCount default to 0 through optInt.
        media.setBrowseUrl(json.getString("browseurl"));
        media.setUrl(json.getString("url"));
        media.setThumbUrl(json.getString("thumb"));
        // Title and description are HTML-unescaped before being stored, so "&amp;" becomes "&".
        media.setTitle(StringEscapeUtils.unescapeHtml(json.getString("title")));
        media.setDescription(StringEscapeUtils.unescapeHtml(json.getString("description")));
        media.setLikesCount(json.optInt("likesCount"));
        media.setCommentCount(json.optInt("commentCount"));
      
        // Only the text "true", in any letter case, marks the item sponsored; without the key it
        // stays false.
        if(json.has("isSponsored"))
        		media.setSponsored(Boolean.parseBoolean(json.getString("isSponsored")));
        
        if (json.has("mobileurl")) 
        	media.setMobileVideoUrl(json.getString("mobileurl"));
        
        // Without _attribs, username, name and upload date stay null, public stays false and type
        // stays IMAGE.
        JSONObject attribs = json.optJSONObject("_attribs");
        
        if (attribs != null)
        {
            media.setUsername(attribs.getString("username"));
            media.setName(attribs.getString("name"));
            String uploadDate = attribs.getString("uploaddate");
            try
            {
                // uploaddate holds seconds, and multiplying by 1000 gives the milliseconds that
                // Date expects, so "60" becomes 60000. A non-numeric value leaves the date null
                // without failing the parse.
                media.setUploadDate(new Date(Long.parseLong(uploadDate) * 1000));
            }
            catch (NumberFormatException e)
            {
                // do nothing.
            }
            
            if (attribs.has("public"))
                media.setPublic(JSONUtil.GetBooleanValue(attribs,"public"));
            // An unknown type string throws IllegalArgumentException out of fromJson, unlike a bad
            // upload date.
            media.setType(Media.Type.parse(attribs.getString("type")));
        }
 
        return media;
    }


}
