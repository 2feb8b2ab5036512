/*
 * Checks MainActivity on top of the Capacitor stubs. Starting it must build the bridge with the
 * overlay plugin and set up the WebView. Its own WebViewClient decides which links stay in the
 * page and which open other apps. Page-load diagnostics are logged under the RotaBoaWebView tag
 * before default handling. Page builds the activity through its lifecycle, and the client is read
 * back from the WebView shadow and driven directly with hand-made requests.
 */
package br.com.landefen.rotaboa.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Robolectric's WebView drops the remote-debugging switch; this keeps the last value set. */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        /**
         * Boxed and static: null means the switch was never called, which fails the equality with
         * false.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingWebView.class)
    public void startBuildsTheBridgeWithTheOverlayPluginAndConfiguresTheWebView() throws Exception {
        // Clears the static listener first, so the non-null check below proves that this start set
        // it and not an earlier test.
        FloatingOverlayService.setActionListener(null);
        Page page = new Page();

        assertTrue(page.webView.isShown());
        assertNotNull(shadowOf(page.webView).getJavascriptInterface("androidBridge"));
        Field listener = FloatingOverlayService.class.getDeclaredField("actionListener");
        listener.setAccessible(true);
        // Read by reflection because actionListener is a private static field of the service.
        assertNotNull("the plugin was loaded", listener.get(null));
        assertTrue(page.webView.getSettings().getJavaScriptCanOpenWindowsAutomatically());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertEquals("a release build is not open to remote debugging", false, DebuggingWebView.debugging);
        // The client is a class declared inside MainActivity, so it has replaced the stub's
        // BridgeWebViewClient.
        assertSame(MainActivity.class, shadowOf(page.webView).getWebViewClient().getClass().getEnclosingClass());
    }

    @Test
    public void linksGoToTheBridgeOrToOtherApps() {
        Page page = new Page();
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        // An https address stays in the WebView: the client returns false and nothing is launched.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, request("https://app.rotaboa.com.br/rota")));
        assertNull(app.getNextStartedActivity());

        // A tel: link is claimed and handed to another app as ACTION_VIEW with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request("tel:+5511999990000")));
        Intent dial = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:+5511999990000", dial.getDataString());

        // Whatever the intent: URI asks for, the opened intent keeps only its data. The browsable
        // category is added, the component and selector are dropped, and the launch flags become
        // NEW_TASK and NO_HISTORY.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request(
                "intent://scan/#Intent;scheme=zxing;package=com.example.scan;component=com.example.scan/.Hidden;launchFlags=0x400000C3;SEL;action=x.Y;end")));
        Intent opened = app.getNextStartedActivity();
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(opened.getComponent());
        assertNull(opened.getSelector());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY, opened.getFlags());
        assertEquals("zxing://scan/", opened.getDataString());

        // An unparsable launchFlags value is still claimed and launches nothing, which the
        // assertNull at the end also covers.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request("intent:#Intent;launchFlags=zz;end")));
        // From here on, a start with no matching activity throws ActivityNotFoundException. The
        // waze: and intent: links below must still be claimed without that exception escaping.
        app.checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request("waze://?ll=1,2")));
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request("intent://x/#Intent;scheme=zxing;end")));
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void pageDiagnosticsAreLoggedThenHandedToTheBridge() {
        Page page = new Page();
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // An array so that the anonymous handler can record the cancel.
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };

        // Callbacks are fired directly, in load order, and the log check relies on that order: the
        // first message must be the start and the last the finish.
        client.onPageStarted(page.webView, "https://app.rotaboa.com.br/", null);
        client.onReceivedError(page.webView, request("https://app.rotaboa.com.br/"), error);
        client.onReceivedHttpError(page.webView, request("https://app.rotaboa.com.br/api"),
                new WebResourceResponse("text/plain", "utf-8", 503, "Service Unavailable", null, null));
        client.onReceivedSslError(page.webView, handler, new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("rotaboa", "ca", (Date) null, (Date) null), "https://app.rotaboa.com.br/"));
        client.onPageFinished(page.webView, "https://app.rotaboa.com.br/");

        // Joins every message under the tag in order, with no separator.
        String logs = ShadowLog.getLogsForTag("RotaBoaWebView").stream().map(log -> log.msg).reduce("", String::concat);
        assertTrue(logs, logs.startsWith("onPageStarted url=https://app.rotaboa.com.br/"));
        assertTrue(logs, logs.contains("errorCode=-2 description=net::ERR_NAME_NOT_RESOLVED"));
        assertTrue(logs, logs.contains("statusCode=503 reason=Service Unavailable"));
        // 3 is the value of SslError.SSL_UNTRUSTED; the certificate's issued-to text follows it.
        assertTrue(logs, logs.contains("primaryError=3 certificateIssuedTo="));
        assertTrue(logs, logs.endsWith("onPageFinished url=https://app.rotaboa.com.br/"));
        // After logging, the SSL error falls through to WebViewClient's default handling, which
        // calls cancel on the handler.
        assertTrue("WebViewClient's own handling cancels", cancelled[0]);
    }

    /**
     * Builds a main-frame GET with a user gesture, not a redirect, and no headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
