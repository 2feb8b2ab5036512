/*
 * Each call posts a plugin message whose callbackId is the method name, drains the main looper so
 * that the posted plugin method runs, then parses the last evaluated script as the answer.
 */
package br.com.landefen.rotaboa.beta;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * The web layer's side: MainActivity started through its lifecycle, calls sent into the bridge's
 * JavaScript interface and answers read from the script that the bridge evaluated.
 */
final class Page {

    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

    JSONObject call(String method, String options) throws JSONException {
        Bridge bridge = (Bridge) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"pluginId\":\"FloatingOverlay\",\"methodName\":\"" + method
                + "\",\"callbackId\":\"" + method + "\",\"options\":" + options + "}");
        // The stub bridge only posts the call, so nothing has run until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject answer = lastMessage();
        // An event sent after the answer has no callbackId, and getString then throws, so a call
        // that never answered fails here.
        if (!method.equals(answer.getString("callbackId"))) {
            throw new AssertionError("no answer to " + method);
        }
        return answer;
    }

    JSONObject lastMessage() throws JSONException {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // For window.Capacitor.fromNative({...}), the text between the first '(' and the last ')'
        // is the JSON message.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }
}
