/*
 * Serializes any Tag to a JSONObject through its getters. The text and type value are always
 * written, putOpt skips null optional fields, and the four corner coordinates are written only
 * when getHasArea is true.
 */
package com.bellazo.api.service.model;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractTag implements Tag {
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("tag", getText());
		json.put("tagtype",  getType().getValue());
		json.putOpt("tagid",  getId());
		json.putOpt("tagobject",  getData());
		json.putOpt("tagurl", getUrl());
		json.putOpt("contact", getContact());
		if (getHasArea()) {
			json.putOpt("topleftx", getTopLeftX());
			json.putOpt("toplefty", getTopLeftY());
			json.putOpt("bottomrightx", getBottomRightX());
			json.putOpt("bottomrighty", getBottomRightY());
		}
		return json;
	}
}
