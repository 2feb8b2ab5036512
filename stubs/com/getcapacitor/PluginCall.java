package com.getcapacitor;

import org.json.JSONObject;

/**
 * Stand-in for Capacitor's runtime (see README): one call from the page, with its options, answered
 * to the page under its callback id.
 */
public class PluginCall {

    private final Bridge bridge;
    private final String callbackId;
    private final JSONObject data;

    PluginCall(Bridge bridge, String callbackId, JSONObject data) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.data = data;
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        answer(true, "data", result);
    }

    public void reject(String message) {
        answer(false, "error", new JSObject().put("message", message));
    }

    private void answer(boolean success, String key, JSObject value) {
        JSObject message = new JSObject();
        // Answers carry only callbackId, success and data or error, while Capacitor's also name
        // the plugin and method.
        message.put("callbackId", callbackId);
        message.put("success", success);
        message.put(key, value);
        bridge.sendToPage(message);
    }
}
