/*
 * Runs a GET search for a term and a media kind, sends paging values as request parameters, and
 * reads the matched media back from the JSON reply. SimpleStrategy's preExecute reads getMethod
 * and getRequestPath, and this class's preExecute then adds the paging parameters. After
 * deserializeJSON sees status OK, it hands the content node to parseContent, which records the
 * total page and result counts and replaces the primary and secondary media lists. Fields are read
 * only when the call runs, so setters must be called before execution.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.Media;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchStrategy extends SimpleStrategy {

    private static final long serialVersionUID = 4668577972108036368L;

    private static final Logger logger = LoggerFactory.getLogger(SearchStrategy.class);

    /**
     * Media kinds a search can target; toString gives the lowercase word used as the last path
     * segment, so VIDEOS yields a path ending in /video.
     */
    public enum MediaType {
        IMAGES("image"),
        VIDEOS("video");

        private String type;

        private MediaType(String type) {
            this.type = type;
        }

        public String toString() {
            return type;
        }
    };

    /**
     * Request inputs below are read at execution time; by default they ask for page 1 with 20 per
     * page, no offset and no secondary results.
     */
    protected MediaType mediaType = MediaType.IMAGES;
    protected int page = 1;
    protected int perPage = 20;
    protected int numResults = 20;
    protected int offset = 0;
    protected int secondaryPerPage = 0;
    /**
     * Both counts keep their prior value (0 on a new object) when the reply's attribute is null or
     * absent.
     */
    protected int totalPages = 0;
    protected int totalResults = 0;
    protected String term = new String();
    /**
     * Each list is replaced, not appended to, and only when the reply carries the matching node as
     * an object.
     */
    protected List<Media> primaryMedia = new ArrayList<Media>();
    protected List<Media> secondaryMedia = new ArrayList<Media>();

    /**
     * A node without a media key makes getJSONArray throw JSONException, which deserializeJSON
     * turns into a SerializationException.
     */
    protected List<Media> constructMediaList(JSONObject parentMediaNode) throws JSONException {
        return constructMediaList(parentMediaNode.getJSONArray("media"));
    }

    /**
     * One Media per element, in array order; an empty array yields an empty list.
     */
    protected List<Media> constructMediaList(JSONArray mediaArray) throws JSONException {
        ArrayList<Media> list = new ArrayList<Media>(mediaArray.length());

        for (int i = 0; i < mediaArray.length(); i++) {
            list.add(Media.fromJson(mediaArray.getJSONObject(i)));
        }
        return list;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected String getMethod() {
        return METHOD_GET;
    }

    @Override
    protected String getRequestPath() {
        // The term is URL-encoded so spaces or slashes cannot split the path; term "red car" with
        // VIDEOS gives /search/red+car/video.
        return "/search/" + URLEncoder.encode(term) + "/" + mediaType;
    }

    @Override
    protected void parseContent(Object contentObject) throws APIException, JSONException {
        // contentObject must be a JSON object holding a result object that has an _attribs object,
        // or this throws.
        JSONObject results = ((JSONObject)contentObject).getJSONObject("result");
        JSONObject resultsAttribs = results.getJSONObject("_attribs");

        if (!resultsAttribs.isNull("totalpages")) {
            // The counts arrive as strings and are parsed here; a non-numeric value throws
            // NumberFormatException.
            totalPages = Integer.valueOf(resultsAttribs.getString("totalpages"));
        }
        if (!resultsAttribs.isNull("totalresults")) {
            totalResults = Integer.valueOf(resultsAttribs.getString("totalresults"));
        }

        // Primary parsing goes through a protected method that subclasses may override; the
        // secondary node is read directly and is skipped unless it is a JSON object.
        parsePrimaryMedia(results);
        if (results.has("secondary")) {
            Object secondaryResults = results.get("secondary");
            if (secondaryResults instanceof JSONObject) {
                secondaryMedia = constructMediaList((JSONObject)secondaryResults);
            }
        }
    }

    protected void parsePrimaryMedia(JSONObject results) throws JSONException {
        if (results.has("primary")) {
            Object primaryResults = results.get("primary");
            if (primaryResults instanceof JSONObject) {
                primaryMedia = constructMediaList((JSONObject)primaryResults);
            }
        }
    }

    @Override
    protected void preExecute() {
        super.preExecute();
        Map<String, String> params = api.getParameters();
        params.put("num", String.valueOf(numResults));
        params.put("page", String.valueOf(page));
        params.put("perpage", String.valueOf(perPage));
        params.put("offset", String.valueOf(offset));
        params.put("secondaryperpage", String.valueOf(secondaryPerPage));
    }

    /**
     * @return the mediaType
     */
    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * @param mediaType the mediaType to set
     */
    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * @return the page
     */
    public int getPage() {
        return page;
    }

    /**
     * @param page the page to set
     */
    public void setPage(int page) {
        this.page = page;
    }

    /**
     * @return the perPage
     */
    public int getPerPage() {
        return perPage;
    }

    /**
     * @param perPage the perPage to set
     */
    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    /**
     * @return the numResults
     */
    public int getNumResults() {
        return numResults;
    }

    /**
     * @param numResults the numResults to set
     */
    public void setNumResults(int numResults) {
        this.numResults = numResults;
    }

    /**
     * @return the primaryMedia
     */
    public List<Media> getPrimaryMedia() {
        return primaryMedia;
    }

    /**
     * @return the secondaryMedia
     */
    public List<Media> getSecondaryMedia() {
        return secondaryMedia;
    }

    /**
     * @return the offset
     */
    public int getOffset() {
        return offset;
    }

    /**
     * @param offset the offset to set
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * @return the term
     */
    public String getTerm() {
        return term;
    }

    /**
     * @param term the term to set
     */
    public void setTerm(String term) {
        this.term = term;
    }

    /**
     * @return the secondaryPerPage
     */
    public int getSecondaryPerPage() {
        return secondaryPerPage;
    }

    /**
     * @param secondaryPerPage the secondaryPerPage to set
     */
    public void setSecondaryPerPage(int secondaryPerPage) {
        this.secondaryPerPage = secondaryPerPage;
    }

    /**
     * @return the totalPages
     */
    public int getTotalPages() {
        return totalPages;
    }

    /**
     * @return the totalResults
     */
    public int getTotalResults() {
        return totalResults;
    }

    /**
     * Mixes the result counts and both media lists in with the request fields, so the hash changes
     * after a search runs; cacheCode keys only the request.
     */
    public int hashCode() {
        return new HashCodeBuilder(11, 47).
            append(mediaType).
            append(page).
            append(perPage).
            append(offset).
            append(term).
            append(secondaryPerPage).
            append(totalPages).
            append(totalResults).
            append(numResults).
            append(primaryMedia).
            append(secondaryMedia).
            toHashCode();
    }

    /**
     * The key uses only request fields, in this order: mediaType, page, offset, perPage,
     * secondaryPerPage, term and numResults. Reordering the appends changes every key.
     */
    public String cacheCode() {
        // Identity hash codes are turned off so the text, and thus the MD5 key, depends only on
        // the appended values and not on the instance.
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        stringStyle.setUseIdentityHashCode(false);
        ToStringBuilder tsb = new ToStringBuilder(this, stringStyle);

        tsb.append(mediaType);
        tsb.append(page);
        tsb.append(offset);
        tsb.append(perPage);
        tsb.append(secondaryPerPage);
        tsb.append(term);
        tsb.append(numResults);

        return md5(tsb.toString());
    }
}
