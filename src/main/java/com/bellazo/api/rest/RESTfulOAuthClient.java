package com.bellazo.api.rest;

import com.bellazo.api.core.FileBodyWithProgress;
import com.bellazo.api.core.IFileUploadProgressEventListener;
import com.bellazo.api.core.InputStreamBodyWithProgress;
import com.bellazo.api.oauth.PhotobucketHttpOAuthConsumer;
import com.bellazo.api.rest.RESTfulRequest.Method;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.HttpRequestAdapter;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.signature.HmacSha1MessageSigner;
import oauth.signpost.signature.SignatureBaseString;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class for the Apache Http Client. This class is mainly responsible for interpreting
 * {@link RESTfulRequest} objects and making the appropriate Apache Http Client calls.
 */
public class RESTfulOAuthClient {
    private static final Logger logger = LoggerFactory.getLogger(RESTfulOAuthClient.class);
    /**
     * Indexes into the array built by methodFactory. Its element order must match these values.
     */
    private static final int    ACTUAL_REQUEST = 0, // This is the request that will actually be
                                // executed with the correct client.
            BASE_DOMAIN_REQUEST = 1; // This is the request for which we generate the OAuth
    // signature.

    private int                 connectionTimeout = 0, soTimeout = 0;

    /**
     * Signs a copy of the request aimed at the base API host and copies its Authorization header
     * onto the returned request. The signature then always matches the base host, even when the
     * returned request goes to another host.
     */
    public HttpRequestBase getSignedRequest(RESTfulOAuthRequest restfulRequest)
            throws IOException, URISyntaxException, OAuthMessageSignerException,
            OAuthExpectationFailedException, OAuthCommunicationException {
        HttpRequestBase request[] = methodFactory(restfulRequest);

        if (logger.isDebugEnabled()) {
            logger.debug("Actual Request: " + request[ACTUAL_REQUEST].getURI());
            logger.debug("Base Request: " + request[BASE_DOMAIN_REQUEST].getURI());
        }

        // Note: We are signing baseDomainRequest and *not* the actual request.
        OAuthConsumer consumer = new PhotobucketHttpOAuthConsumer(
                restfulRequest.getOauthConsumerKey(),
                restfulRequest.getOauthConsumerSecret(),
                new HmacSha1MessageSigner());
        consumer.setTokenWithSecret(restfulRequest.getOauthToken(),
                restfulRequest.getOauthTokenSecret());
        // Must run before the header is read below. Until signing, the base request has no
        // Authorization header to copy.
        consumer.sign(request[BASE_DOMAIN_REQUEST]);

        // The OAuth signature will have been added as a header to the base request, so copy that
        // header to the actual request which can contain a reference to an alternate domain.
        String authorizationHeader = request[BASE_DOMAIN_REQUEST].getFirstHeader("Authorization")
                .getValue();
        // setHeader replaces any Authorization header already on the actual request.
        request[ACTUAL_REQUEST].setHeader("Authorization", authorizationHeader);

        // Debug logging of the OAuth base string and header.
        if (logger.isDebugEnabled()) {
            logOAuth(restfulRequest, request, consumer, authorizationHeader);
        }

        return request[ACTUAL_REQUEST];
    }

    /**
     * Executes the request.
     *
     * @param request
     *            Request to execute
     * @param shouldFollowRedirects
     *            Whether the client should follow redirects.
     * @return the status code and body of the response
     * @throws OAuthExpectationFailedException
     * @throws OAuthMessageSignerException
     * @throws IOException
     * @throws URISyntaxException
     */
    public RESTfulResponse execute(HttpUriRequest request, boolean shouldFollowRedirects)
            throws IOException, OAuthMessageSignerException, OAuthExpectationFailedException,
            URISyntaxException {
        // Explicitly setting the connection parameters according to our settings.
        BasicHttpParams httpParams = new BasicHttpParams();
        // Each call builds its own client from these params, so redirect handling can differ from
        // call to call.
        httpParams.setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, shouldFollowRedirects);
        // Both timeouts default to 0, which HttpClient takes as no timeout. Values are in
        // milliseconds.
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, soTimeout);

        HttpClient client = new DefaultHttpClient(httpParams);
        try {
            HttpResponse httpResponse = client.execute(request);
            String response = new String();

            PhotobucketResponseHandler photobucketResponseHandler = new PhotobucketResponseHandler();
            response = photobucketResponseHandler.handleResponse(httpResponse);
            return new RESTfulResponse(httpResponse.getStatusLine().getStatusCode(), response);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Executes a {@link RESTfulOAuthRequest} using the {@link PhotobucketHttpOAuthConsumer}
     * implementation.
     *
     * @param restfulRequest
     *            request that will be executed.
     * @return RESTfulResponse This class contains some convenience accessors.
     * @throws IOException
     * @throws OAuthMessageSignerException
     * @throws OAuthExpectationFailedException
     * @throws URISyntaxException
     * @throws OAuthCommunicationException
     */
    public RESTfulResponse execute(RESTfulOAuthRequest restfulRequest)
            throws IOException, OAuthMessageSignerException, OAuthExpectationFailedException,
            OAuthCommunicationException, URISyntaxException {
        // The request is signed before it is executed, so the Authorization header is in place
        // when it is sent.
        HttpRequestBase oAuthSignedRequest = getSignedRequest(restfulRequest);
        return execute(oAuthSignedRequest, restfulRequest.shouldFollowRedirects());
    }

    /**
     * This method constructs a two-element array of Request objects based on the provided
     * RESTfulRequest ({@link #ACTUAL_REQUEST} and {@link #BASE_DOMAIN_REQUEST}).
     *
     * The index 1 ({@link #BASE_DOMAIN_REQUEST}) request targets the base API domain and is used
     * for OAuth signing purposes; the index 0 ({@link #ACTUAL_REQUEST}) request, which may target
     * an alternate host, will be executed.
     */
    private HttpRequestBase[] methodFactory(RESTfulRequest restfulRequest)
            throws IOException, URISyntaxException {
        List<NameValuePair> qParams = new ArrayList<NameValuePair>();
        Map<String, String> restfulRequestQueryParameters = restfulRequest.getParameters();

        // Null values are left out entirely, so they appear in neither the query string nor the
        // signature.
        for (Map.Entry<String, String> parameter : restfulRequestQueryParameters.entrySet()) {
            if (parameter.getValue() == null) {
                logger.warn("Parameter " + parameter.getKey() + " value is null, skipping");
            } else {
                qParams.add(new BasicNameValuePair(parameter.getKey(), parameter.getValue()));
            }
        }

        Method requestMethod = restfulRequest.getMethod();

        HttpRequestBase actualRequest, baseDomainRequest;

        if (requestMethod == Method.GET || requestMethod == Method.PUT
                || requestMethod == Method.DELETE) {
            // GET, PUT and DELETE carry every parameter in the query string, not in a body.
            URL url = new URL(restfulRequest.getRequestUrl());
            // UTF-8 form encoding, e.g. "a b" becomes "a+b". The same string goes into both URIs,
            // so the signed query is exactly the one sent.
            String parameters = URLEncodedUtils.format(qParams, "UTF-8");
            URI actualUri = URIUtils.createURI(url.getProtocol(), url.getHost(), url.getPort(),
                    url.getPath(), parameters, null);
            // Same scheme, port, path and query as actualUri. Only the host differs.
            URI baseDomainRequestUri = URIUtils.createURI(url.getProtocol(),
                    "api.bellazo.com", url.getPort(), url.getPath(), parameters, null);

            if (requestMethod == Method.GET) {
                actualRequest = new HttpGet(actualUri);
                baseDomainRequest = new HttpGet(baseDomainRequestUri);

            } else if (requestMethod == Method.PUT) {
                actualRequest = new HttpPut(actualUri);
                baseDomainRequest = new HttpPut(baseDomainRequestUri);

            } else {
                actualRequest = new HttpDelete(actualUri);
                baseDomainRequest = new HttpDelete(baseDomainRequestUri);
            }

        } else { // POST
            // POST URLs are used as the request gives them. The base URL comes from
            // getBaseDomainRequestUrl instead of a host swap.
            actualRequest = new HttpPost(restfulRequest.getRequestUrl());
            baseDomainRequest = new HttpPost(restfulRequest.getBaseDomainRequestUrl());

            if (restfulRequest.isFileUpload()) {
                String uploadFileName = restfulRequest.getUploadFileName();
                Integer uploadFileSize = restfulRequest.getUploadFileSize();

                // Both checks run before anything is added to qParams. An empty name is rejected
                // as well as a null one.
                if (uploadFileName == null || uploadFileName.length() == 0) {
                    throw new IllegalArgumentException(
                            "A file upload request must supply a file name");

                } else if (uploadFileSize == null) {
                    throw new IllegalArgumentException(
                            "A file upload request must supply a file size");
                }

                // Added after the null filter above, so these two pairs reach both the signed form
                // and the multipart string parts.
                qParams.add(new BasicNameValuePair("filename", restfulRequest.getUploadFileName()));
                qParams.add(new BasicNameValuePair("uploadfile_length", restfulRequest
                        .getUploadFileSize().toString()));
            }

            // The signed base request always carries the url-encoded form, so every parameter
            // enters the signature even when the actual body is multipart.
            UrlEncodedFormEntity urlEntity = new UrlEncodedFormEntity(qParams, HTTP.UTF_8);
            ((HttpEntityEnclosingRequestBase) baseDomainRequest).setEntity(urlEntity);

            if (restfulRequest.isMultipart()
                    && restfulRequest.getMethod() == Method.POST) {
                MultipartEntity reqEntity = new MultipartEntity();

                Charset stringCharset = Charset.forName(HTTP.UTF_8);

                // Each form parameter is repeated as a UTF-8 string part, so the multipart body
                // carries the same values that were signed.
                for(NameValuePair stringParam : qParams) {
                    reqEntity.addPart(stringParam.getName(), new StringBody(stringParam.getValue(), stringCharset));
                }

                // The file part follows the string parts under the name "uploadfile".
                // createFilePart throws if the request has neither a file nor a stream.
                if (restfulRequest.isFileUpload()) {
                    reqEntity.addPart("uploadfile", createFilePart(restfulRequest));
                }

                ((HttpPost) actualRequest).setEntity(reqEntity);
            }

            // Not multipart: send the same url-encoded form as the signed request.
            else {
                ((HttpEntityEnclosingRequestBase) actualRequest).setEntity(urlEntity);
            }
        }
        // The order must stay ACTUAL_REQUEST first and BASE_DOMAIN_REQUEST second.
        return new HttpRequestBase[] { actualRequest, baseDomainRequest };
    }

    /**
     * Creates the content body for the uploaded file or stream. If the request has progress
     * listeners, they are attached to the body.
     *
     * @param restfulRequest
     * @return the content body of the upload
     */
    private AbstractContentBody createFilePart(RESTfulRequest restfulRequest) {
        // A File takes precedence over a stream when both are set. Progress-reporting bodies are
        // built only when at least one listener is registered.
        AbstractContentBody contentBody;

        // First, check for File uploads
        if (restfulRequest.getUploadFile() != null) {
            if (restfulRequest.getListenerList().size() > 0) {
                FileBodyWithProgress ptPart = new FileBodyWithProgress(restfulRequest.getUploadFile());
                for (IFileUploadProgressEventListener listener : restfulRequest
                        .getListenerList()) {
                    ptPart.addFileUploadProgressEventListener(listener);
                }
                contentBody = ptPart;
            } else {
                contentBody = new FileBody(restfulRequest.getUploadFile());
            }

        // Second, look for InputStream uploads
        } else if (restfulRequest.getUploadStream() != null) {
            if (restfulRequest.getListenerList().size() > 0) {
                // The progress body gets the declared size as well as the name. The plain
                // InputStreamBody below gets only the name.
                InputStreamBodyWithProgress ptStreamBody = new InputStreamBodyWithProgress(
                        restfulRequest.getUploadStream(), restfulRequest.getUploadFileSize(),
                        restfulRequest.getUploadFileName());
                for (IFileUploadProgressEventListener listener : restfulRequest
                        .getListenerList()) {
                    ptStreamBody.addFileUploadProgressEventListener(listener);
                }
                contentBody = ptStreamBody;
            } else {
                contentBody = new InputStreamBody(restfulRequest.getUploadStream(),
                        restfulRequest.getUploadFileName());
            }

        } else {
            throw new UnsupportedOperationException(
                    "Request does not have a file or input stream.");
        }

        return contentBody;
    }

    private void logOAuth(RESTfulOAuthRequest restfulRequest, HttpRequestBase[] httpRequests,
            OAuthConsumer consumer, String authorizationHeader) throws OAuthMessageSignerException {
        // Called only when debug logging is on. It rebuilds the base string from the signed base
        // request, not from the actual one.
        SignatureBaseString sbs = new SignatureBaseString(
                new HttpRequestAdapter(httpRequests[BASE_DOMAIN_REQUEST]),
                consumer.getRequestParameters());

        logger.debug("OAuth base string: " + sbs.generate());
        logger.debug("Oauth Authorization Header: " + authorizationHeader);
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * Read on each execute call, so a new value applies to the next request only.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }
}
