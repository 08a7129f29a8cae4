/*
 * Base for parsers that turn a JSON response string into a typed result: each subclass implements
 * parseData, usually starting with buildJSONData and then reading fields through the helpers here.
 * Most helpers swallow JSON type errors and return fallback values (null, -1 or an empty array)
 * instead of throwing, so callers must check for those values.
 */
package com.garnelix.shoppingaio.http.parsers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractParser<Out> {
    /**
     * Null maps to -1; any non-numeric text makes Integer.parseInt throw NumberFormatException.
     */
    protected static int convertToInt(String idWrapper) {
        return idWrapper == null ? -1 : Integer.parseInt(idWrapper);
    }

    protected static String unescapeUrl(String url) {
        if (url != null) {
            // Only "&amp;" is turned back into "&"; other entities stay as they are.
            url = url.replace("&amp;", "&");
        }
        return url;
    }

    public abstract Out parseData(String data)
            throws Exception;

    protected JSONObject buildJSONData(String data)
            throws JSONException {
        return new JSONObject(data);
    }

    protected boolean isSuccessful(JSONObject obj)
            throws JSONException {
        // Success means a data object exists and its success field is the string "1"; a missing
        // data object gives false rather than an exception.
        JSONObject dataTag = getObjectByPath(obj, "data");
        return dataTag != null && "1".equals(getString(dataTag, "success"));
    }

    /**
     * A missing key gives an empty array, but a key holding a non-array value gives null, so
     * callers can see two different results.
     */
    protected JSONArray getJSONArray(JSONObject object, String name) {
        JSONArray array = null;
        if (object.has(name)) {
            try {
                array = object.getJSONArray(name);
            } catch (JSONException ignore) {
            }
        } else {
            array = new JSONArray();
        }
        return array;
    }

    /**
     * Empty segments are skipped, so "/data/user" walks data then user; any missing or non-object
     * step yields null, and an empty path returns the input object.
     */
    public JSONObject getObjectByPath(JSONObject object, String path) {
        String[] pathElements = path.split("/");
        JSONObject tmpObject = object;
        for (String s : pathElements) {
            if (s.length() != 0) {
                try {
                    tmpObject = tmpObject.getJSONObject(s);
                } catch (JSONException e) {
                    return null;
                }
                if (tmpObject == null) {
                    return null;
                }
            }
        }
        return tmpObject;
    }

    protected String getString(JSONObject item, String key) {
        String strResult = null;
        if (item != null && item.has(key)) {
            try {
                strResult = item.getString(key);
            } catch (JSONException ignore) {
            }
        }
        return strResult;
    }

    protected double getDouble(JSONObject item, String key) {
        double doubleResult = -1;
        if (item != null && item.has(key)) {
            try {
                doubleResult = item.getDouble(key);
            } catch (JSONException ignore) {
            }
        }
        return doubleResult;
    }

    /**
     * -1 is returned when the key is absent or not an int, which cannot be told apart from a
     * stored -1; getDouble behaves the same way.
     */
    protected int getInt(JSONObject item, String key) {
        int intResult = -1;
        if (item != null && item.has(key)) {
            try {
                intResult = item.getInt(key);
            } catch (JSONException ignore) {
            }
        }
        return intResult;
    }
}
