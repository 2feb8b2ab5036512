package com.getcapacitor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for Capacitor's runtime (see README). It creates and loads one instance of each plugin
 * and takes the page's calls through one JavaScript interface, "androidBridge.postMessage", as JSON:
 * {pluginId, methodName, callbackId, options}. Answers and events reach the page as
 * window.Capacitor.fromNative(json).
 */
public class Bridge {

    private static final String TAG = "Capacitor";

    private final Context context;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    Bridge(Context context, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.context = context;
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "androidBridge");
        setWebViewClient(new BridgeWebViewClient(this));
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "Could not load plugin " + pluginClass.getName(), e);
            }
        }
    }

    public Context getContext() {
        return context;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }

    /** The page's one entry. Plugin methods run on the main thread, in order. */
    @JavascriptInterface
    public void postMessage(String message) {
        // Posts to the main looper, unlike Capacitor, which runs plugin methods on its own
        // background handler thread, so tests must idle the main looper before reading an answer.
        mainHandler.post(() -> {
            try {
                JSONObject json = new JSONObject(message);
                JSONObject options = json.optJSONObject("options");
                PluginCall call = new PluginCall(this, json.getString("callbackId"), options != null ? options : new JSONObject());
                String methodName = json.getString("methodName");
                Plugin plugin = plugins.get(json.getString("pluginId"));
                Method method = null;
                for (Method candidate : plugin == null ? new Method[0] : plugin.getClass().getMethods()) {
                    if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(PluginMethod.class)) {
                        method = candidate;
                    }
                }
                if (method == null) {
                    call.reject("\"" + json.getString("pluginId") + "." + methodName + "()\" is not implemented on android");
                    return;
                }
                method.invoke(plugin, call);
            } catch (Exception e) {
                Log.e(TAG, "Could not run the page's call " + message, e);
            }
        });
    }

    public void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }

    void sendToPage(JSONObject message) {
        webView.evaluateJavascript("window.Capacitor.fromNative(" + message + ")", null);
    }
}
