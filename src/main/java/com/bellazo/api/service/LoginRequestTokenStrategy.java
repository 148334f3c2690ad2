/*
 * Requests an OAuth login request token with a POST to /login/request. A successful reply is
 * form-encoded text, not JSON. parseResponse splits it into name/value pairs and decodes each one,
 * and storeParameter keeps the token, secret and next step. A non-success reply is handed to
 * parseJSONError.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;

import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginRequestTokenStrategy extends SimpleStrategy {

    private static final long serialVersionUID = 2044628512077914371L;
    private static final Logger logger = LoggerFactory.getLogger(LoginRequestTokenStrategy.class);
    private String token;
    private String secret;
    private String nextStep;

    /**
     * Parse the API response
     *
     * @param responseString
     *            api response
     */
    private void parseResponse(String responseString) {
        // For example, "oauth_token=abc&next_step=x%2Fy" gives token "abc" and nextStep "x/y"; a
        // value with an unencoded "=" keeps only the text before that sign.
        String[] parameters = responseString.split("&");
        for (int i = 0; i < parameters.length; i++) {
            String parameter[] = parameters[i].split("=");
            // The one-argument decode uses the platform's default charset.
            String key = URLDecoder.decode(parameter[0]);
            String value = null;

            // A pair with no "=" leaves value null, which storeParameter logs as a warning.
            if (parameter.length > 1) {
                value = URLDecoder.decode(parameter[1]);
            }

            storeParameter(key, value);
        }
    }

    private void storeParameter(String name, String value) {
        if (value == null) {
            logger.warn("Parameter \"" + name + "\" value is null");
        }

        // Unknown names are ignored, and if a name repeats, the last value wins.
        if (name.equals("oauth_token")) {
            this.token = value;
        } else if (name.equals("oauth_token_secret")) {
            this.secret = value;
        } else if (name.equals("next_step")) {
            this.nextStep = value;
        }
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    public void deserialize() throws APIException {
        if (HTTPResponseCode.SUCCESS.getCode() == this.response.getResponseCode()) {
            parseResponse(this.response.getResponseString());
        } else {
            parseJSONError(this.response.getResponseString());
        }
    }

    @Override
    protected String getMethod() {
        return "post";
    }

    @Override
    protected String getRequestPath() {
        return "/login/request";
    }

    @Override
    protected void realExecute() throws Exception {
        super.realExecute();
    }

    @Override
    public String cacheCode() {
        return null;
    }

    /**
     * @return the token
     */
    public String getToken() {
        return this.token;
    }

    /**
     * @return the secret
     */
    public String getSecret() {
        return this.secret;
    }

    /**
     * @return the nextStep
     */
    public String getNextStep() {
        return this.nextStep;
    }
}
