/*
 * Sends a user feedback comment, with optional device manufacturer and model, as a POST to
 * "/mobilefeedback" through the SecureStrategy base. preExecute puts these values into the request
 * parameters. The comment is cut to 1024 characters and the device fields to 50. No response
 * content is read.
 */
package com.bellazo.android.snapbucket.api.service;

import com.bellazo.api.service.SecureStrategy;
import com.bellazo.api.service.model.User;

import java.util.Map;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendFeedbackStrategy extends SecureStrategy {

	private static final long serialVersionUID = 1448683581408378006L;

	private static final Logger logger = LoggerFactory
			.getLogger(SendFeedbackStrategy.class);
	
	private String comment;
	
	private String manufacturer;
	
	private String model;
	
	/**
	 * With this two-argument form, manufacturer and model stay null, so preExecute sends neither
	 * parameter.
	 */
	public SendFeedbackStrategy(User user, String comment) {
		super(user);
		this.comment = comment;
	}
	
	public SendFeedbackStrategy(User user, String comment, String manufacturer, String model) {
		this(user, comment);
		this.manufacturer = manufacturer;
		this.model = model;
	}
	

	
	@Override
	protected void preExecute() {
		// Base setup runs first, and then the feedback values are added to the parameter map that
		// api returns.
		super.preExecute();
		Map<String, String> params = api.getParameters();
		
		// truncate the comment if necessary
		if (comment.length() > 1024) {
			params.put("comment", comment.substring(0, 1024));
		} else {
			params.put("comment", comment);
		}
		
		// truncate manufacturer
		if (manufacturer != null) {
			if (manufacturer.length() > 50) {
				params.put("manufacturer", manufacturer.substring(0, 50));
			} else {
				params.put("manufacturer", manufacturer);
			}
		}
		
		// truncate model
		if (model != null) {
			if (model.length() > 50) {
				params.put("model", model.substring(0, 50));
			} else {
				params.put("model", model);
			}
		}
		
	}
	
	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected String getMethod() {
		return "post";
	}

	@Override
	protected String getRequestPath() {
		return "/mobilefeedback";
	}

	/**
	 * The response body is ignored.
	 */
	@Override
	protected void parseContent(Object contentObject) throws JSONException {
		// Do Nothing
	}

	@Override
	public String cacheCode() {
		return null;
	}
	
	
	
	
}
