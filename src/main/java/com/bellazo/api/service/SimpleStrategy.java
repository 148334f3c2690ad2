/*
 * Turns a subclass's method, path and content parsing into a full JSON API call. executeInternal
 * runs preExecute, which copies the subclass's method and path onto the endpoint, then realExecute
 * to send the request, then the empty postExecute hook. deserializeJSON hands the content node of
 * a successful OK reply to parseContent. It sends other HTTP codes through parseJSONError to
 * interpretError, which throws by default.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.CommunicationException;
import com.bellazo.api.service.exception.SerializationException;

import java.io.IOException;

import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public abstract class SimpleStrategy extends Strategy {

    private static final long serialVersionUID = 8554941705094983135L;

    protected abstract Logger getLogger();

    protected abstract String getMethod();
    protected abstract String getRequestPath();

    /**
     * The default ignores the content; overrides read fields from it, and it is null when the
     * reply has no content key.
     */
    protected void parseContent(Object contentObject) throws APIException, JSONException {}

    /**
     * An empty body throws directly with JSON code 0; a body that will not parse passes its raw
     * text as the message and a null json; a parsed body supplies its code and message.
     */
    protected void parseJSONError(String responseString) throws APIException {
        // No Data received
        if (responseString == null || responseString.length() == 0) {
            int responseCode;
            String message = "HTTP Error " + response.getResponseCode() + ": Missing JSON response";
            responseCode = 0;
            throw new APIException(message, response.getResponseCode(), responseCode);
        }
        else {
            JSONObject json;
            int responseCode;
            String message;
            try {
                // Reparses the stored response text, which is the same text passed in as
                // responseString.
                json = new JSONObject(response.getResponseString());
                responseCode = json.getInt("code");
                message = json.getString("message");
            } catch (JSONException e) {
                // Errant html returned
                json = null;
                responseCode = 0;
                message = response.getResponseString();
            }
            interpretError(response.getResponseCode(), responseCode, message, json);
        }
    }

    /**
     * Overrides call super first, so the method and path are set before they add their own
     * parameters.
     */
    protected void preExecute() {
        api.setMethod(getMethod());
        api.setRequestPath(getRequestPath());
    }

    @Override
    protected void executeInternal() throws OAuthMessageSignerException, OAuthExpectationFailedException, IOException, Exception {
        preExecute();
        realExecute();
        postExecute();
    }

    protected void realExecute() throws Exception {
        response = api.execute();
    }

    protected void postExecute() {

    }

    /**
     * Overridable hook; the default throws, falling back to the message "server error" when none
     * was found.
     */
    protected void interpretError(int httpResponseCode, int jsonResponseCode, String message, JSONObject json)
        throws APIException {
        throw new APIException(message == null ? "server error" : message, httpResponseCode, jsonResponseCode);
    }

    @Override
    public void deserializeXML() throws SerializationException, APIException {
    }

    @Override
    public void deserializeJSON() throws SerializationException, APIException {
        String responseString = response.getResponseString();
        try {
            if (response.getResponseCode() == HTTPResponseCode.SUCCESS.getCode()) {
                // Missing data in response
                if (responseString == null || responseString.length() == 0) {
                    throw new CommunicationException("No response data received");
                }
                JSONObject json = new JSONObject(responseString);
                String status = json.getString("status");
                // With a success code, any status other than OK becomes an APIException without
                // codes; a missing status key instead throws JSONException.
                if (status != null && status.equals("OK")) {
                    parseContent(json.has("content") ?  json.get("content") : null);
                }
                else {
                    throw new APIException("Request failed, status: " + status);
                }
            }
            else {
                parseJSONError(responseString);
            }
        } catch (JSONException e) {
            // Logs the raw reply before wrapping, since the parse exception alone does not keep
            // the text.
            getLogger().error("deserializeJSON() - Unable to deserialize JSON response, responseString: \"" + responseString + "\"");
            throw new SerializationException(e.getMessage(),e);
        }
    }
}
