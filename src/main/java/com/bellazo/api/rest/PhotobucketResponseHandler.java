package com.bellazo.api.rest;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Returns the body of a response whatever its status, since error bodies carry the API's error
 * code and message. The body is read as UTF-8 unless the response names another charset; no body
 * gives "".
 */
public class PhotobucketResponseHandler implements ResponseHandler<String> {

    public String handleResponse(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return "";
        }
        return EntityUtils.toString(entity, "UTF-8");
    }
}
