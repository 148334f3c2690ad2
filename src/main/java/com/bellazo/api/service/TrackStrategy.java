/*
 * Sends a POST to the track path built from the stored track string and checks the JSON reply. A
 * successful reply only has to parse and carry a status field. Any other HTTP code is read as an
 * error body and raised as a LoginException with the HTTP code and body code. JSON failures become
 * a SerializationException.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.LoginException;
import com.bellazo.api.service.exception.SerializationException;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackStrategy extends Strategy implements Serializable {

    private String trackString = new String();

    public TrackStrategy() {
    }

    @Override
    protected void executeInternal() throws Exception {
        // The track string is appended unchanged; the default empty string gives the path /track/.
        api.setRequestPath("/track/" + getTrackString());
        api.setMethod(METHOD_POST);
        response = api.execute();
    }

    @Override
    public void deserializeJSON() throws SerializationException, LoginException {
        try {
            if (response.getResponseCode() == HTTPResponseCode.SUCCESS.getCode()) {

                // A body that will not parse, or one without a status key, throws JSONException
                // and so ends as a SerializationException.
                JSONObject json = new JSONObject(response.getResponseString());
                // the status is only read to validate the response
                json.getString("status");

            }
            else {
                // APIException deserialization
                JSONObject json = new JSONObject(response.getResponseString());
                int responseCode = json.getInt("code");
                String message = json.getString("message");
                // The exception carries both the HTTP response code and the code from the JSON
                // body.
                throw new LoginException(message, response.getResponseCode(), responseCode);
            }
        } catch (JSONException e) {
            throw new SerializationException(e.getMessage(),e);
        }
    }

    @Override
    public void deserializeXML() {
    }

    /**
     * @return the trackString
     */
    public String getTrackString() {
        return trackString;
    }

    /**
     * @param trackString the trackString to set
     */
    public void setTrackString(String trackString) {
        this.trackString = trackString;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(7,43).
            append(trackString).
            toHashCode();
    }

    /**
     * The cache key depends only on the track string, the same field hashCode uses.
     */
    @Override
    public String cacheCode() {
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        stringStyle.setUseIdentityHashCode(false);

        ToStringBuilder tsb = new ToStringBuilder(this, stringStyle);

        tsb.
            append(trackString);

        return md5(tsb.toString());
    }
}
