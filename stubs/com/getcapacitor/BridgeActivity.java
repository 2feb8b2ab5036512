package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Capacitor's runtime (see README): collects the registered plugin classes, then in
 * onCreate shows a WebView and builds the bridge around it.
 */
public class BridgeActivity extends Activity {

    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Loads no page, unlike Capacitor, whose bridge loads the app's start URL.
        setContentView(webView);
        bridge = new Bridge(this, webView, initialPlugins);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bridge != null) {
            bridge.onDestroy();
        }
    }
}
