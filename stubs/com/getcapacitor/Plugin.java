package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Stand-in for Capacitor's runtime (see README): the base of a plugin that the bridge creates and
 * loads.
 */
public class Plugin {

    protected Bridge bridge;

    public void load() {
    }

    /** Runs when the host activity is destroyed. */
    protected void handleOnDestroy() {
    }

    public Context getContext() {
        return bridge.getContext();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        JSObject event = new JSObject();
        event.put("pluginId", getClass().getAnnotation(CapacitorPlugin.class).name());
        event.put("eventName", eventName);
        event.put("data", data);
        // Sent even when no listener was added, unlike Capacitor.
        bridge.sendToPage(event);
    }
}
