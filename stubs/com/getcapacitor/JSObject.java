package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Capacitor's runtime (see README): a JSONObject whose put overloads throw no
 * checked exception.
 */
public class JSObject extends JSONObject {

    @Override
    public JSObject put(String key, boolean value) {
        return putSafe(key, value);
    }

    @Override
    public JSObject put(String key, long value) {
        return putSafe(key, value);
    }

    @Override
    public JSObject put(String key, Object value) {
        return putSafe(key, value);
    }

    private JSObject putSafe(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // Rethrows, whereas Capacitor's JSObject silently ignores the failed put.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
