/*
 * Holds the shared state for share calls: a message, a set of target service names, and a
 * per-service result map filled from the reply. Subclasses can use encodeServices to turn the set
 * into a comma-separated parameter. deserializeJSON reads the stored response after execution. It
 * requires status "OK" and maps each key under content to a ShareResult through fromApiResult. The
 * nested enum converts the API's result strings into constants.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.CommunicationException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.exception.UploadException;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base Share class defining shared methods and constants
 *
 *
 */
public abstract class BaseShareStrategy extends Strategy {

	private static final long serialVersionUID = -5551454030117653442L;
	private static final Logger logger = LoggerFactory
			.getLogger(BaseShareStrategy.class);

	/**
	 * Stays null until a successful reply has at least one content key; getResults returns an
	 * empty map instead of null.
	 */
	protected Map<String, ShareResult> results;
	/**
	 * A set, so adding the same service twice keeps one entry; HashSet order is unspecified, so
	 * the order of the encoded list is not fixed.
	 */
	protected Set<String> services = new HashSet<String>(5);
	protected String message;

	public BaseShareStrategy(String message) {
		this.message = message;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Adds a single service
	 * 
	 * @param service
	 */
	public void addService(String service) {
		this.services.add(service);
	}

	/**
	 * Adds a list of services
	 * 
	 * @param services
	 *            a list of services
	 */
	public void addServices(Collection<String> services) {
		this.services.addAll(services);
	}

	/**
	 * returns the results map
	 * 
	 * @return the results
	 */
	public Map<String, ShareResult> getResults() {
		// The empty map is stored, so later calls return the same instance.
		if (this.results == null) {
			this.results = new HashMap<String, ShareResult>(0);
		}
		return this.results;
	}

	public void deserializeJSON() throws SerializationException, APIException {
		String responseString = this.response.getResponseString();
		try {
			if (this.response.getResponseCode() != HTTPResponseCode.SUCCESS
					.getCode()) {
				// error response
				JSONObject json = new JSONObject(this.response.getResponseString());
				int responseCode = json.getInt("code");
				String message = json.getString("message");
				throw new UploadException(message, this.response
						.getResponseCode(), responseCode);
			} else {
				// successful response
				if (responseString == null || responseString.length() == 0) {
					throw new CommunicationException(
							"No response data received");
				}

				JSONObject json = new JSONObject(this.response.getResponseString());
				String status = json.getString("status");

				// The comparison is case-sensitive, so "ok" is rejected here.
				if (status == null || !status.equals("OK")) {
					throw new APIException(
							"Request failed, status: " + status);
				}

				JSONObject content = json.getJSONObject("content");
				Iterator<?> iter = content.keys();

				// The map is only created when content has keys, and it is sized to the number of
				// requested services.
				if (iter.hasNext()) {
					this.results = new HashMap<String, ShareResult>(
							this.services.size());
				}

				while (iter.hasNext()) {
					String key = (String) iter.next();
					// Each value is read as a string and mapped: {"a":"error"} gives a →
					// GENERAL_ERROR, and {"b":""} gives b → SUCCESS.
					String result = content.getString(key);
					this.results.put(key, ShareResult.fromApiResult(result));
				}
			}
		}

		catch (JSONException e) {
			// The raw body is logged before the exception is wrapped, so the failing input can be
			// seen.
			logger
					.error("deserializeJSON() - Unable to deserialize JSON response, responseString: \""
							+ responseString + "\"");
			throw new SerializationException(e.getMessage(), e);
		}
	}

	protected String encodeServices() throws UnsupportedEncodingException {
		StringBuilder buffer = new StringBuilder();
		for (String service : this.services) {
			buffer.append(service);
			buffer.append(',');
		}

		// Removes the trailing comma: {"x","y"} gives "x,y" or "y,x", and an empty set gives an
		// empty string.
		if (buffer.length() > 0) {
			buffer.deleteCharAt(buffer.length() - 1);
		}

		return buffer.toString();
	}

	/**
	 * result information
	 *
	 */
	public enum ShareResult {
		/**
		 * SUCCESS maps to the empty string, so an empty API result matches it directly.
		 */
		GENERAL_ERROR("error"), AUTH_ERROR("authentication error"), NOT_SENT(
				"not sent"), SUCCESS("");

		private String apiResult;

		private ShareResult(String apiResult) {
			this.apiResult = apiResult;
		}

		/**
		 * returns the api result that maps to this constant
		 * 
		 * @return the api result
		 */
		public String getApiResult() {
			return this.apiResult;
		}

		/**
		 * Finds the result constant that maps to the supplied api result.
		 * 
		 * @param apiResult
		 * @return the result
		 */
		public static ShareResult fromApiResult(String apiResult) {
			ShareResult result = null;
			for (ShareResult test : values()) {
				// The match ignores case and the first match wins: "Error" gives GENERAL_ERROR,
				// and "NOT SENT" gives NOT_SENT.
				if (test.getApiResult().equalsIgnoreCase(apiResult)) {
					result = test;
					break;
				}
			}

			if (result == null) {
				// A null input reaches this point, because equalsIgnoreCase(null) is false for
				// every constant.
				if (apiResult == null) {
					result = GENERAL_ERROR;
				} else {
					// any unrecognized non-null result counts as success
					result = SUCCESS;
				}
			}

			return result;
		}
	}
}
