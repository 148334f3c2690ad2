/*
 * Base for API calls that are sent through the inherited api object and answered with JSON.
 * executeInternal runs three steps in order: preExecute copies the subclass's method and path into
 * api, doExecute sends the request and stores response, and postExecute is an empty hook.
 * deserializeJSON then reads that stored response. On HTTP success the body must carry status
 * "OK", and its optional content is handed to parseContent; otherwise the server's code and
 * message are turned into an APIException.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.core.Log;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.CommunicationException;
import com.bellazo.api.service.exception.SerializationException;

import java.io.IOException;

import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasicStrategy extends Strategy {

	private static final long serialVersionUID = -1793813869221335088L;

	public static final String METHOD_GET  = "get";
	public static final String METHOD_POST = "post";
	
	public BasicStrategy() {
		super();
	}
	
	/**
	 * Add a parameter to the outbound api parameters
	 */
	protected void addParameter(String name, String value) {
		api.getParameters().put(name, value);
	}
	
	/**
	 * Add a parameter to the outbound api parameters
	 */
	protected void addParameter(String name, int value) {
		// The int is stored as its decimal string, e.g. 25 becomes "25".
		api.getParameters().put(name, String.valueOf(value));
	}
	
	abstract protected String getMethod();
	abstract protected String getRequestPath();
	abstract protected String getTag();
	abstract protected Log getLog();
	abstract protected void parseContent(Object content) throws JSONException;
	
	@Override
	protected void executeInternal() throws OAuthMessageSignerException,
			OAuthExpectationFailedException, IOException, Exception {
		
		// preExecute has to run first, since doExecute sends the request with whatever method and
		// path are set on api.
		preExecute();
		doExecute();
		postExecute();
		
	}
	
	protected void preExecute() {
		api.setMethod(getMethod());
		api.setRequestPath(getRequestPath());
	}
	
	protected void doExecute() throws Exception {
		// The stored response is what deserializeJSON reads afterwards.
		response = api.execute();
	}
	
	protected void postExecute() {
		
	}
	
	/**
	 * Always throws, and a null message becomes "server error"; subclasses may override it to
	 * handle specific codes.
	 */
	protected void interpretError(final int httpResponseCode, final int jsonResponseCode, String message) throws APIException {
		
		if (message == null) {
			message = "server error";
		}
		throw new APIException(message, httpResponseCode, jsonResponseCode);
	}
	
	/**
	 * XML responses are accepted without any parsing.
	 */
	@Override
	public void deserializeXML() throws SerializationException,
			APIException {
	}

	@Override
	public void deserializeJSON() throws SerializationException, APIException {
		String responseString = response.getResponseString();
		
		try {
			if (response.getResponseCode() == HTTPResponseCode.SUCCESS.getCode()){
				// Throw an exception if no data has been received.
				if (responseString == null || responseString.length() == 0) {
					throw new CommunicationException("No response data received");
				}
				
				// A body that is not JSON, or that has no status string, raises JSONException and
				// ends up as a SerializationException.
				JSONObject o = new JSONObject(response.getResponseString());
				final String status = o.getString("status");
				
				// Any status other than "OK", e.g. "ERROR", fails the request even when the HTTP
				// code is success. Content is parsed only when the status is OK, and is passed as
				// null when absent.
				if (status == null || !status.equals("OK")){
					throw new APIException("Request failed, status: " + status);
				} else {
					// Parse the content
					parseContent(o.has("content") ? o.get("content") : null);
				}
			} else {
				// Throw an exception if no data has been received.
				if (responseString == null || responseString.length() == 0) {
					throw new APIException("HTTP Error " + response.getResponseCode() + ": " + "Missing JSON response"
							, response.getResponseCode()
							, 0);
				}
				
				
				int responseCode;
				String message;
				// An error body like {"code": 42, "message": "bad"} yields jsonResponseCode 42 and
				// message "bad"; a body that cannot be parsed falls back to code 0 and the raw
				// text.
				try {
					
					JSONObject o = new JSONObject(response.getResponseString());
					responseCode = o.getInt("code");
					message = o.getString("message");
					
				} catch (JSONException e) {
					// This is a non-parseable message, best we can do is print the raw message.
					responseCode = 0;
					message = response.getResponseString();
				}
				
				interpretError(response.getResponseCode(), responseCode, message);
			}
			
		} catch (JSONException e) {
			// This catch also covers JSONExceptions thrown by parseContent, so a subclass's parse
			// failure is logged with the raw body and rethrown as a SerializationException.
			getLog().error(getTag(), "deserializeJSON() - Unable to deserialize JSON response, responseString: \"" + responseString + "\"");
			throw new SerializationException(e.getMessage(), e);
		}
	}
}
