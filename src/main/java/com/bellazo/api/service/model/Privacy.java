/*
 * Pairs each privacy setting with its API string, which toString returns and fromAPIValue looks up
 * through LangUtil.
 */
package com.bellazo.api.service.model;

import com.bellazo.api.service.util.LangUtil;

public enum Privacy {
	PUBLIC("pub"),
	PRIVATE("priv");
	
	private String apiValue;
	
	Privacy(String apiValue) {
		this.apiValue = apiValue;
	}

	public String toString() {
		return apiValue;
	}
	
	public static Privacy fromAPIValue(String apiValue) {
		return LangUtil.matchToString(Privacy.values(), apiValue);
	}
}
