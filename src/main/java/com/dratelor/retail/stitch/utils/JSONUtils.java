package com.dratelor.retail.stitch.utils;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers shared by the SDK.
 */
public class JSONUtils {

    private static final Gson mGson = new Gson();

    public static Gson getGson() {
        return mGson;
    }

    /**
     * Builds a JSON object string from alternating keys and values, e.g. ("a", 1, "b", "x")
     * gives {"a":1,"b":"x"}. A value that JSON cannot hold (NaN, infinity) is left out.
     */
    public static String getJSONString(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            try {
                object.put(String.valueOf(keysAndValues[i]), value == null ? JSONObject.NULL : value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object.toString();
    }
}
