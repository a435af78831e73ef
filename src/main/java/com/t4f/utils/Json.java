package com.t4f.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object read from text.
 */
public class Json extends JSONObject {

    private Json(String text) throws JSONException {
        super(text);
    }

    /**
     * @return the object the text holds, or null when the text is not a JSON object.
     */
    public static Json json(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new Json(text);
        } catch (JSONException e) {
            return null;
        }
    }
}
