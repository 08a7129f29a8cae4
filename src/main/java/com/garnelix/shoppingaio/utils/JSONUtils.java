package com.garnelix.shoppingaio.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
	
	/**
	 * Walks down nested JSON objects along the given path.
	 * 
	 * @param data
	 * @param path Object names separated by "/". Empty elements are skipped,
	 * so "/" returns data itself and "/boo//foo" is the same as "/boo/foo".
	 * @return the object found, or null if data is null or an element is missing or not an object
	 */
	public static JSONObject getObjectByPath(JSONObject data, String path) {
		String[] pathElements;
		if (data != null) {
			// A leading "/" gives an empty first token, which the loop skips.
			pathElements = path.split("/");// Tokenize the group name
			JSONObject tmpObject = data;
			for (String pathElement : pathElements) {
				if (pathElement.length() == 0) {
					continue;
				}
				try {
					tmpObject = tmpObject.getJSONObject(pathElement);
				} catch (JSONException e) {
					return null;
				}
				if (tmpObject == null) {
					return null;
				}
			}
			return tmpObject;
		}
		
		return null;
	}
	
	/**
	 * Reads the "/data/success" field; "1" and "true" count as success.
	 * @param data
	 * @throws JSONException
	 */
	public static boolean parseSuccess(JSONObject data) throws JSONException {
		JSONObject dataObj;
		dataObj = JSONUtils.getObjectByPath(data, "/data");
		if (dataObj == null) {
			return false;
		}
		// getString throws when "success" is absent, so a missing field ends in an exception
		// rather than false.
		String success = dataObj.getString("success");
		return "1".equals(success) || "true".equals(success);
	}
	
	public static JSONArray getJSONArray(JSONObject object, String key) {
		// A null object or missing key gives an empty array. A key holding a non-array value gives
		// null.
		if(object == null || !object.has(key)) {
			return new JSONArray();
		}
		JSONArray a;
		try {
			a = object.getJSONArray(key);
		} catch (JSONException e) {
			a = null;
		}
		return a;
	}
	
}
