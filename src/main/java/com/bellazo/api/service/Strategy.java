package com.bellazo.api.service;

import com.bellazo.api.core.PhotobucketAPI;
import com.bellazo.api.rest.RESTfulResponse;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.AuthenticationException;
import com.bellazo.api.service.exception.CommunicationException;
import com.bellazo.api.service.exception.LoginException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.transport.TransportType;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * The Strategy class
 * <p>
 * The Strategy class is the parent class of all Strategy implementations. Key to this class/subclass relationship is the
 * execute() method, which delegates the actual API call to the subclass through executeInternal().
 * </p>
 */
public abstract class Strategy implements Serializable {

    /**
     * HTTP POST method name
     */
    public static final String METHOD_POST = "post";
    /**
     * HTTP GET method name
     */
    public static final String METHOD_GET = "get";
    /**
     * HTTP DELETE method name
     */
    public static final String METHOD_DELETE = "delete";
    /**
     * HTTP PUT method name
     */
    public static final String METHOD_PUT = "put";

    /**
     * An API response object created from the subclass response to the specific API call.
     */
    protected transient RESTfulResponse response;

    /**
     * The serialization type to use during the receipt of the API response. The default type is TransportType.JSON
     *
     * @see TransportType
     */
    private TransportType transportType = TransportType.JSON;

    /**
     * The endpoint object.
     *
     * @see PhotobucketAPI
     */
    protected transient PhotobucketAPI api = new PhotobucketAPI();

    /**
     * Runs the API call and maps the failures to API exceptions.
     *
     * @throws APIException
     *           exception which holds both server error information and the error message
     */
    public void execute() throws APIException {

        // Catch order matters: UnknownHostException is an IOException and must come first. The
        // final catch wraps any other exception, runtime ones included, so callers only see the
        // exceptions built here.
        try {
            executeInternal();
        } catch (OAuthMessageSignerException e) {
            throw new LoginException(e.getMessage(),e);
        } catch (OAuthExpectationFailedException e) {
            throw new LoginException(e.getMessage(), e);
        } catch (UnknownHostException e) {
            throw new CommunicationException("Unknown host: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new CommunicationException(e.getMessage() == null ? "IOException" : e.getMessage(), e);
        } catch (URISyntaxException e) {
            throw new CommunicationException(e.getMessage() == null ? "URISyntaxException" : e.getMessage(),e);
        } catch (Exception e) {
            // A null message falls back to the exception class name, so the APIException message
            // is never null here.
            throw new APIException(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(), e);
        }
    }

    /**
     * Returns the serialization type used during the receipt of the API response.
     */
    public TransportType getTransportType() {
        return transportType;
    }

    /**
     * Sets the serialization type to use during the receipt of the API response
     *
     * @param transportType
     *          the transport type
     */
    public void setTransportType(TransportType transportType) {
        this.transportType = transportType;
        // Keeps the format requested from the server in step with the deserializer chosen in
        // deserialize().
        api.setFormat(this.transportType.toString());
    }

    /**
     * @see PhotobucketAPI
     */
    public void setSubdomain(String subdomain) {
        api.setSubdomain(subdomain);
    }

    /**
     * @see PhotobucketAPI
     */
    public String getSubdomain() {
        return api.getSubdomain();
    }

    /**
     * @see PhotobucketAPI
     */
    public void setSsl(boolean ssl) {
        api.setSsl(ssl);
    }

    /**
     * @see PhotobucketAPI
     */
    public boolean isSsl() {
        return api.isSsl();
    }

    /**
     * Returns the API response
     */
    public RESTfulResponse getApiResponse() {
        return response;
    }

    /**
     * Deserialize the API response based on the TransportType
     *
     * @see #setTransportType(TransportType)
     * @see #deserializeJSON()
     * @see #deserializeXML()
     */
    public void deserialize() throws APIException {
        // A transport type other than XML or JSON deserializes nothing. APIExceptions pass through
        // filterAndThrow before reaching the caller.
        try {
            if (getTransportType() == TransportType.XML) {
                deserializeXML();
            } else if (getTransportType() == TransportType.JSON) {
                deserializeJSON();
            }
        } catch(APIException e) {
            filterAndThrow(e);
        }
    }

    /**
     * Abstract method to deserialize a JSON API response.
     *
     * @throws SerializationException
     *           if the response cannot be deserialized
     */
    public abstract void deserializeJSON() throws SerializationException, APIException;

    /**
     * Abstract method to deserialize a XML API response.
     *
     * @throws SerializationException
     *           if the response cannot be deserialized
     */
    public abstract void deserializeXML() throws SerializationException, APIException;

    /**
     * @see PhotobucketAPI
     */
    public PhotobucketAPI getApi() {
        return api;
    }

    /**
     * @see PhotobucketAPI
     */
    public void setApi(PhotobucketAPI api) {
        this.api = api;
    }

    /**
     * @see PhotobucketAPI
     */
    public void setOauthConsumer(String oauthConsumer) {
        api.setOauthConsumerKey(oauthConsumer);
    }

    /**
     * @see PhotobucketAPI
     */
    public void setOauthConsumerSecret(String oauthConsumerSecret) {
        api.setOauthConsumerSecret(oauthConsumerSecret);
    }

    /**
     * @see PhotobucketAPI
     */
    public Integer getConnectionTimeout() {
        return api.getConnectionTimeout();
    }

    /**
     * @see PhotobucketAPI
     */
    public Integer getSoTimeout() {
        return api.getSoTimeout();
    }

    /**
     * @see PhotobucketAPI
     */
    public void setConnectionTimeout(Integer connectionTimeout) {
        api.setConnectionTimeout(connectionTimeout);
    }

    /**
     * @see PhotobucketAPI
     */
    public void setSoTimeout(Integer soTimeout) {
        api.setSoTimeout(soTimeout);
    }

    public int hashCode() {
        // Includes response, so the hash of a strategy changes once it has executed.
        return new HashCodeBuilder(33, 19).
            append(transportType).
            append(response).
            toHashCode();
    }

    abstract public String cacheCode();

    /**
     * Implementations that send a request must set response, since deserialize reads it.
     */
    protected abstract void executeInternal() throws OAuthMessageSignerException, OAuthExpectationFailedException, IOException, Exception;

    protected String md5(String text) {
        try {
            // Strings are hashed as ISO-8859-1 bytes unless a charset is passed.
            return md5(text,Charset.forName("ISO-8859-1"));
        } catch (UnsupportedCharsetException uce) {
            throw new RuntimeException("ISO-8859-1 encoding not available",uce);
        }
    }

    protected String md5(String text, Charset charset) {
        String result = new String();

        try {
            // MD5 yields 16 bytes, encoded as 32 lowercase hex characters.
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(charset.name()));
            result = new String( Hex.encodeHex( hash ) );
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(charset.name() + " encoding not available",uee);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5 algorithm not available", e);
        }
        return result;
    }

    protected void filterAndThrow(APIException e) throws APIException {

        // Other codes are rethrown unchanged. The mapped exception keeps the message, cause and
        // HTTP code.
        switch (e.getResponseCode()) {
        case 7: // treated as an authentication failure
            throw new AuthenticationException(e.getMessage(), e.getCause(), e.getHttpResponseCode());
        }
        throw e;
    }
}
