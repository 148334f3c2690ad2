/*
 * Calls the API's ping endpoint with a GET and keeps a single string taken from the reply.
 * executeInternal sets only the path and method, so subdomain and OAuth settings come from
 * whatever the caller put on the strategy. deserializeJSON then reads the stored response and
 * fills pingResponse from the keys of the reply's content object. hashCode and cacheCode depend on
 * that string alone, so both change once a reply has been read.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.LoginException;
import com.bellazo.api.service.exception.SerializationException;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class PingStrategy.
 */
public class PingStrategy extends Strategy implements Serializable{

	/** The ping response. */
	private String pingResponse;


	/* (non-Javadoc)
	 * @see com.bellazo.api.service.Strategy#executeInternal()
	 */
	@Override
	protected void executeInternal() throws Exception {
		api.setRequestPath("/ping");
		api.setMethod("get");

		response = api.execute();
	}

	/* (non-Javadoc)
	 * @see com.bellazo.api.service.Strategy#deserializeJSON()
	 */
	@Override
	public void deserializeJSON() throws SerializationException, LoginException {
		try {
			if (response.getResponseCode() == HTTPResponseCode.SUCCESS.getCode()) {
				JSONObject rootObj = new JSONObject(response.getResponseString());
				JSONObject content = rootObj.getJSONObject("content");
				// Each key overwrites the previous one, so pingResponse ends up as the last key
				// returned by the iterator. An empty content object leaves it unchanged, which is
				// null on a fresh strategy.
				Iterator<?> iter = content.keys();
				while (iter.hasNext()) {
					pingResponse = (String) iter.next();
				}
			} else {
				JSONObject json = new JSONObject(response.getResponseString());
				int responseCode = json.getInt("code");
				String message = json.getString("message");
				// Failures are reported as LoginException, carrying the HTTP status and the body's
				// code.
				throw new LoginException(message, response.getResponseCode(), responseCode);
			}    
		} catch (JSONException e) {
			throw new SerializationException(e.getMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.bellazo.api.service.Strategy#deserializeXML()
	 */
	@Override
	public void deserializeXML() {
	}

	/**
	 * Gets the ping response.
	 *
	 * @return the ping response
	 */
	public String getPingResponse() {
		return pingResponse;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(63, 31).
			append(pingResponse).
			toHashCode();
	}

	/* (non-Javadoc)
	 * @see com.bellazo.api.service.Strategy#cacheCode()
	 */
	@Override
	public String cacheCode() {
		StandardToStringStyle stringStyle = new StandardToStringStyle();
		stringStyle.setUseIdentityHashCode(false);
		// Before deserialization pingResponse is null, so every fresh PingStrategy yields the same
		// key.
		return md5(new ToStringBuilder(this, stringStyle).
				append(pingResponse).
				toString());
	}

}
