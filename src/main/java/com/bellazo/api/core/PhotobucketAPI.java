/*
 * Holds the settings for one signed REST call: subdomain, request path, HTTP method, response
 * format, SSL flag, parameters, OAuth consumer and token credentials, optional upload data and
 * timeouts. Callers fill these through the constructors or setters and then call execute, which
 * builds a RESTfulOAuthRequest from them, signs it with a RESTfulOAuthClient and runs it. The
 * signed request is kept in a volatile field so that another thread can call abort during a long
 * upload. getSignedRequest runs the same build and signing but returns the request without
 * executing it.
 */
package com.bellazo.api.core;

import com.bellazo.api.rest.RESTfulOAuthClient;
import com.bellazo.api.rest.RESTfulOAuthRequest;
import com.bellazo.api.rest.RESTfulRequest;
import com.bellazo.api.rest.RESTfulResponse;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;

public class PhotobucketAPI {

	private String oauthConsumerKey;
	private String oauthConsumerSecret;
	private Long oauthTimestamp;

	private String oauthToken;
	private String oauthTokenSecret;

	public String getOauthToken() {
		return oauthToken;
	}

	public void setOauthToken(String oauthToken) {
		this.oauthToken = oauthToken;
	}

	public String getOauthTokenSecret() {
		return oauthTokenSecret;
	}

	public void setOauthTokenSecret(String oauthTokenSecret) {
		this.oauthTokenSecret = oauthTokenSecret;
	}

	
	public String getOauthConsumerKey() {
		return oauthConsumerKey;
	}

	public void setOauthConsumerKey(String oauthConsumerKey) {
		this.oauthConsumerKey = oauthConsumerKey;
	}

	/**
	 * setParameters replaces this map reference rather than merging into it, and the map is handed
	 * to the request as is.
	 */
	private Map<String, String> parameters = new HashMap<String, String>();

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	private String method;
	
	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public PhotobucketAPI() {
		super();
	}
	
	/**
	 * Takes the core settings directly; format, SSL, upload data and timeouts keep their defaults
	 * until set through setters.
	 */
	public PhotobucketAPI(final String subdomain,
						  final String requestPath, 
						  final String method, 
						  final String oauthConsumerKey, 
						  final String oauthConsumerSecret, 
						  final String oauthToken, 
						  final String oauthTokenSecret, 
						  final Map<String, String> parameters) {
		super();
		this.subdomain = subdomain;
		this.requestPath = requestPath;
		this.method = method;
		this.oauthConsumerKey = oauthConsumerKey;
		this.oauthConsumerSecret = oauthConsumerSecret;
		this.oauthToken = oauthToken;
		this.oauthTokenSecret = oauthTokenSecret;
		this.parameters = parameters;
	}
	
	public PhotobucketAPI(final String subdomain,
						  final String requestPath, 
						  final String method, 
						  final String oauthConsumerKey, 
						  final String oauthConsumerSecret, 
						  final String parameters) {
		// Delegates with no token, token secret or parameter map.
		this(subdomain, requestPath, method, oauthConsumerKey, oauthConsumerSecret, null, null, null);
	}

	/**
	 * includeFormat lets execute add the response format, while getSignedRequest leaves it out.
	 */
	private RESTfulOAuthRequest constructOauthRequest(final boolean includeFormat) throws Exception {
		RESTfulOAuthRequest request = new RESTfulOAuthRequest();

		request.setFollowRedirects(true);
		request.setMethod(getHttpMethod());
		request.setParameters(parameters);
		request.setSubdomain(this.getSubdomain());
		request.setSsl(this.isSsl());
		request.setRequestPath(this.getRequestPath());
		if (includeFormat) {
			request.setFormat(this.format);
		}
		
		// if either the upload file or input stream is filled in, set that as the multipart parameter passed to the HttpClient
		if (uploadFile == null && uploadStream == null) {
			request.setMultipart(false);
		} else {
			request.setMultipart(true);
	        if (uploadFile != null) {
	        	request.setUploadFile(uploadFile);
			} else if (uploadStream != null) {
				// uploadFileLength is unboxed here; setUploadStream always sets it together with
				// the stream.
				request.setUploadStream(uploadStream, uploadFileLength, uploadFileName);
			}
	        // Add any listeners to the request for any file progress info
	        if (listenerList.size() > 0) {
	        	request.setListenerList(listenerList);
	        }
		}

		request.setOauthConsumerKey(this.getOauthConsumerKey());
		request.setOauthConsumerSecret(this.getOauthConsumerSecret());
		request.setOauthToken(this.getOauthToken());
		request.setOauthTokenSecret(this.getOauthTokenSecret());
		return request;
	}

	// HTTP request currently being executed
	private volatile HttpUriRequest httpRequest;
	
	/**
	 * Abort a request that was issued in another thread (i.e. for aborting an upload)
	 * 
	 * @return True if the request was aborted, false if there wasn't an active request to abort
	 */
	public boolean abort() {
		// Reads the volatile field set by execute and returns true as soon as abort does not
		// throw; the field stays set, so repeated calls keep returning true.
		if (httpRequest != null) {
			// An UnsupportedOperationException from abort is swallowed and the method returns
			// false.
			try {
				httpRequest.abort();
				return true;
			} catch (UnsupportedOperationException e) {
			}
		}
		return false;
	}

	/**
	 * Aborts and clears the current HttpRequest
	 */
	public void clearHttpRequest() {
		if (httpRequest != null) {
			// Unlike abort, this also drops the reference, so a later abort returns false until
			// execute runs again.
			httpRequest.abort();
			httpRequest = null;
		}
	}
	
	
	/**
	 * Fillable via setUploadFile.
	 */
	private File uploadFile;
	
	/**
	 * File progress listeners
	 */
    protected Vector<IFileUploadProgressEventListener> listenerList = new Vector<IFileUploadProgressEventListener>();
	
	/**
	 * Each call builds a fresh request and client, so settings changed between calls apply to the
	 * next call.
	 */
	public RESTfulResponse execute() throws Exception {
		RESTfulOAuthRequest request = constructOauthRequest(true);
	    RESTfulOAuthClient client = new RESTfulOAuthClient();
		// A null timeout leaves the client's own default in place.
		if (connectionTimeout != null) {
			client.setConnectionTimeout(connectionTimeout);
		}
		if (soTimeout != null) {
			client.setSoTimeout(soTimeout);
		}
		// The request is stored before it runs, so abort from another thread can reach it while
		// execute blocks.
		httpRequest = client.getSignedRequest(request);
		return client.execute(this.httpRequest, request.shouldFollowRedirects());
	}

	/**
	 * Creates a new HTTP Base Request with authentication built in
	 */
	public HttpRequestBase getSignedRequest() throws Exception {
		// Built without the format and not stored in httpRequest, so abort cannot reach a request
		// made this way.
		RESTfulOAuthRequest request = constructOauthRequest(false);
	    RESTfulOAuthClient client = new RESTfulOAuthClient();
	    return client.getSignedRequest(request);
	}
	
	public String getOauthConsumerSecret() {
		return oauthConsumerSecret;
	}

	public void setOauthConsumerSecret(String oauthConsumerSecret) {
		this.oauthConsumerSecret = oauthConsumerSecret;
	}

	static public final String API_SUBDOMAIN = "api.bellazo.com";

	/**
	 * Defaults to the API_SUBDOMAIN constant until a constructor or setSubdomain replaces it.
	 */
	private String subdomain = API_SUBDOMAIN;

	private boolean ssl;

	private String requestPath;

	/**
	 * Default response format; only execute adds it to the request.
	 */
	private String format = "xml";
	
	/**
	 * Connection timeout passed to the RESTfulOAuthClient, if set
	 */
	private Integer connectionTimeout;

	/**
	 * Socket timeout passed to the RESTfulOAuthClient, if set
	 */
	private Integer soTimeout;

	public Long getOauthTimestamp() {
		return oauthTimestamp;
	}

	public void setOauthTimestamp(Long oauthTimestamp) {
		this.oauthTimestamp = oauthTimestamp;
	}

	/**
	 * If the upload file is set, a multipart request is used to send it.
	 */
	public File getUploadFile() {
		return uploadFile;
	}

	public void setUploadFile(File uploadFile) {
		this.uploadFile = uploadFile;
	}
	
	public void setUploadFile(File uploadFile, String fileName) {
		this.uploadFile = uploadFile;
		this.uploadFileName = fileName;
	}
	
    public void addFileUploadProgressEventListener(IFileUploadProgressEventListener listener) {
        listenerList.add(listener);
    }

    public void removeFileUploadProgressEventListener(IFileUploadProgressEventListener listener) {
        listenerList.remove(listener);
    }

	private RESTfulRequest.Method getHttpMethod() {
		// Case-insensitive match, so "Post" gives POST, and any other value, such as "patch",
		// falls back to GET; method must be non-null, or equalsIgnoreCase throws
		// NullPointerException.
		return method.equalsIgnoreCase("delete") ? RESTfulRequest.Method.DELETE : 
			   method.equalsIgnoreCase("post") ? RESTfulRequest.Method.POST :
			   method.equalsIgnoreCase("put") ? RESTfulRequest.Method.PUT :
			   method.equalsIgnoreCase("get") ? RESTfulRequest.Method.GET :
				   RESTfulRequest.Method.GET;
	}

	public String getSubdomain() {
		return subdomain;
	}

	public void setSubdomain(String subdomain) {
		this.subdomain = subdomain;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public String getRequestPath() {
		return requestPath;
	}

	public void setRequestPath(String requestPath) {
		this.requestPath = requestPath;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	private InputStream uploadStream;
	private String uploadFileName;
	private Integer uploadFileLength;

	public InputStream getUploadStream() {
		return uploadStream;
	}

	/**
	 * 
	 * @param uploadStream the InputStream of data to upload
	 * @param uploadFileLength the number of bytes to upload, must not be 0
	 * @param uploadFileName the file name, must not be null or empty
	 */
	public void setUploadStream(InputStream uploadStream, int uploadFileLength, String uploadFileName) {
		if(0 == uploadFileLength){
			throw new IllegalArgumentException("File length is required for InputStream upload");
		}
		if(uploadFileName == null || uploadFileName.length() == 0){
			throw new IllegalArgumentException("File name is required for InputStream upload");
		}
		// Stream, length and name are stored together, so constructOauthRequest can pass all three
		// when it sees a stream.
		this.uploadStream = uploadStream;
		this.uploadFileLength = new Integer(uploadFileLength);
		this.uploadFileName = uploadFileName;
	}

	public String getUploadFileName() {
		return uploadFileName;
	}

	public Integer getUploadFileLength() {
		return uploadFileLength;
	}

	public Integer getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(Integer connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public Integer getSoTimeout() {
		return soTimeout;
	}

	public void setSoTimeout(Integer soTimeout) {
		this.soTimeout = soTimeout;
	}

}
