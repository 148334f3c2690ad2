/*
 * Runs a paged search under a user path and turns the JSON reply into page counts and a media
 * list. executeInternal puts page, perpage and type into the shared request parameters, encodes
 * the term into /user/{term}/search and stores the response. deserializeJSON then reads that
 * stored response, so it must run after the call. Only JSON replies are handled; deserializeXML
 * does nothing.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.SerializationException;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements user search logic over PhotobucketAPI.
 */
public class UserRecentMediaStrategy extends SearchStrategy {

    private static final Logger logger = LoggerFactory.getLogger(UserRecentMediaStrategy.class);

    /**
     * Not reassigned in this class; it is sent as the type parameter and is part of the cache key.
     */
    private String type = "all";

    @Override
    public void deserializeJSON() throws SerializationException, APIException {
        JSONObject content;
        try {
            // A success code leads to the content object; any other code is read as an error body
            // carrying a code and a message.
            if (response.getResponseCode() == HTTPResponseCode.SUCCESS.getCode()) {
                content = new JSONObject(response.getResponseString()).getJSONObject("content");
                JSONObject resultsAttribs = content.getJSONObject("_attribs");

                if (resultsAttribs.getString("totalpages") != null) {
                    // The counts arrive as strings in the _attribs object, e.g. "3" becomes
                    // totalPages 3.
                    totalPages = Integer.valueOf(resultsAttribs.getString("totalpages"));
                }
                if (resultsAttribs.getString("totalresults") != null) {
                    totalResults = Integer.valueOf(resultsAttribs.getString("totalresults"));
                }
                // parse out the media objects if they exist in the collection.
                if (content.has("media") && content instanceof JSONObject) {
                    primaryMedia = constructMediaList(content);
                }
            } else {
                JSONObject json = new JSONObject(response.getResponseString());
                int responseCode = json.getInt("code");
                String message = json.getString("message");
                if (message == null) {
                    message = "server error";
                }
                // Carries both the HTTP status and the error code from the body.
                throw new APIException(message, response.getResponseCode(), responseCode);
            }
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
            // Malformed JSON on either branch ends up here and is wrapped, so callers see one
            // serialization error type.
            throw new SerializationException(e.getMessage(), e);
        }
    }

    @Override
    public void deserializeXML() throws SerializationException, APIException {
        //NO XML
    }

    @Override
    protected void executeInternal() throws OAuthMessageSignerException, OAuthExpectationFailedException, IOException,
            Exception {
        Map<String, String> params = api.getParameters();
        params.put("page", String.valueOf(page));
        params.put("perpage", String.valueOf(perPage));
        params.put("type", type);
        // URL encoding keeps a term with spaces or slashes inside one path segment, e.g. "a b"
        // becomes "a+b".
        api.setRequestPath("/user/" + URLEncoder.encode(term, "UTF-8") + "/search");
        api.setMethod("get");
        response = api.execute();
    }

    @Override
    public String cacheCode() {
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        stringStyle.setUseIdentityHashCode(false);
        // The term, page, perPage and type all go into the key.
        return md5(new ToStringBuilder(this, stringStyle).append(this.term).append(this.page).append(this.perPage)
                .append(this.type).toString());
    }
}
