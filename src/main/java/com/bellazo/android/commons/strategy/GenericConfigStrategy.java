/*
 * Fetches remote application config for a build id and version and turns the JSON reply into
 * nested maps. The inherited request flow calls preExecute to set up the API, sends a GET to
 * getRequestPath and passes the parsed reply to parseContent, which fills a fresh map through
 * readConfiguration. configuration stays null until a reply has been parsed. Credentials and the
 * device parameter are sent only when both a user and a device id are set before execution.
 */
package com.bellazo.android.commons.strategy;

import com.bellazo.api.service.SimpleStrategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.User;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Strategy for getting remote config values for an application.  There are
 * no specific getters for individual config values, as they are all stored
 * in a Map.
 */
public class GenericConfigStrategy extends SimpleStrategy {
    private static final Logger logger = LoggerFactory.getLogger(GenericConfigStrategy.class);

    protected String buildId;
    protected String version;
    protected User user;
    protected Map<String, Object> configuration;
    protected String uniqueDeviceId;

    public GenericConfigStrategy(String buildId, String version) {
        this.buildId = buildId;
        this.version = version;
    }
    
    public GenericConfigStrategy(String buildId, String version, User user) {
        this(buildId, version);
        this.user = user;
    }
    
    /**
     * Nested maps as parsed from the config values response
     * @return
     */
    public Map<String, Object> getConfiguration() {
        return configuration;
    }
    
    @Override
    protected void parseContent(Object contentObject) throws APIException, JSONException {
        // A new map on each parse means values from an earlier reply never linger. The cast throws
        // ClassCastException if the content is not a JSONObject.
        configuration = new HashMap<String, Object>();
        readConfiguration((JSONObject) contentObject, configuration);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void preExecute() {
        super.preExecute();
        // When either value is missing, nothing is added and the API keeps whatever subdomain and
        // OAuth tokens it already had.
        if (user != null && uniqueDeviceId != null) {
            Map<String, String> parameters = api.getParameters();
            parameters.put("uniqueDeviceId", uniqueDeviceId);
            
            api.setSubdomain(user.getSubdomain());
            api.setOauthToken(user.getOauthToken());
            api.setOauthTokenSecret(user.getOauthTokenSecret());
        }
    }

    public String getUniqueDeviceId() {
        return uniqueDeviceId;
    }

    public void setUniqueDeviceId(String uniqueDeviceId) {
        this.uniqueDeviceId = uniqueDeviceId;
    }

    /**
     * Read the configuration values into simple string values or nested maps.
     * @param content
     * @param configuration
     */
    protected void readConfiguration(JSONObject content, Map<String, Object> configuration) {
        if (content != null) {
            @SuppressWarnings("unchecked")
            Iterator<Object> iter = (Iterator<Object>) (Iterator) content.keys();
            while (iter.hasNext()) {
                Object keyObj = iter.next();
                if (keyObj != null) {
                    String key = keyObj.toString();
                    Object value = content.opt(key);
                    // A JSON object recurses into a child map. Arrays, numbers and booleans become
                    // their toString text. A JSON null, which opt returns as JSONObject.NULL,
                    // becomes the string "null". For example {"a":{"b":1},"c":true} yields
                    // {a={b="1"}, c="true"}.
                    if (value != null && value instanceof JSONObject) {
                        Map<String, Object> configSubset = new HashMap<String, Object>();
                        JSONObject childObj = (JSONObject) value;
                        configuration.put(key, configSubset);
                        readConfiguration(childObj, configSubset);
                    }
                    else {
                        configuration.put(key, value != null ? value.toString() : null);
                    }
                }
            }
        }
    }

    @Override
    protected String getMethod() {
        return "get";
    }

    @Override
    protected String getRequestPath() {
        // Only buildId is URL-encoded and version is appended as is, so buildId "my app" with
        // version "2" gives "/application/my+app/config/2".
        return "/application/" + URLEncoder.encode(buildId) + "/config/" + version;
    }

    @Override
    public String cacheCode() {
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        // With the identity hash turned off, the string depends only on buildId and version.
        // Instances for the same pair therefore share a cache code whatever their user or device
        // id.
        stringStyle.setUseIdentityHashCode(false);
        return md5(new ToStringBuilder(this, stringStyle).append(buildId).append("/").append(version).toString());
    }
}
