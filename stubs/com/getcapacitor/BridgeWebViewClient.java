package com.getcapacitor;

import android.webkit.WebViewClient;

/**
 * Stand-in for Capacitor's runtime (see README): the bridge's web-view client, whose default
 * handling is WebViewClient's.
 */
public class BridgeWebViewClient extends WebViewClient {

    /**
     * Ignores the bridge, unlike Capacitor's client, which uses it.
     */
    public BridgeWebViewClient(Bridge bridge) {
    }
}
