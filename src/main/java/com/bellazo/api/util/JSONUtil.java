/*
 * Reads a JSONObject attribute and turns a Boolean, Integer or String value into a boolean,
 * throwing JSONException for any other type.
 */
package com.bellazo.api.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	/**
	 * Interprets a JSONObject's attribute value as a boolean.
	 */
	public static boolean GetBooleanValue(JSONObject jobj, String attribute) throws JSONException {
		Object o = jobj.get(attribute);
		if (o instanceof Boolean)
			return ((Boolean)o).booleanValue();
		else if (o instanceof Integer)
			return ((Integer)o).intValue() == 0 ? false : true;
		else if (o instanceof String) {
			String s = (String)o;
			// An empty string, "0" or "false" in any case gives false; every other string, such as
			// "no", gives true.
			return s.length() == 0 ? false : !(s.equals("0") || s.equalsIgnoreCase("false"));
		} else {
			throw new JSONException("Don't know how to deal with "+o.getClass().getName()+" as a boolean value");
		}
	}
}
