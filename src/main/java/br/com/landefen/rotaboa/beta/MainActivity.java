/*
 * Hosts the Capacitor web app, registers the overlay plugin and adjusts the bridge's WebView.
 * Debugging follows the build's debuggable flag, pages may open windows, third-party cookies are
 * accepted, and a client subclass routes URLs and logs load failures. Web links go to the base
 * client, while any other scheme is handed to an external app, with intent: URIs narrowed before
 * launch.
 */
package br.com.landefen.rotaboa.beta;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "RotaBoaWebView";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge that loads
        // them.
        registerPlugin(FloatingOverlayPlugin.class);
        super.onCreate(savedInstanceState);

        // If the bridge or its WebView was not created, the setup below is skipped.
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }

        // Remote debugging only for debuggable builds, so a release build's page cannot be inspected.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        bridge.getWebView().getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // A WebView rejects third-party cookies by default; this enables them for the bridge's
        // view.
        cookieManager.setAcceptThirdPartyCookies(bridge.getWebView(), true);

        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (url == null) {
                    return false;
                }

                String scheme = url.getScheme();
                // http and https go to the base client, which decides whether the WebView loads
                // them. Every other scheme returns true so the WebView never tries to load it
                // itself, even when no app handles it.
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    return super.shouldOverrideUrlLoading(webView, request);
                }

                if ("intent".equalsIgnoreCase(scheme)) {
                    try {
                        // An intent: URI can name any target and flags, so it is narrowed before
                        // launch. The BROWSABLE category limits it to activities that accept
                        // links. Clearing component and selector drops any explicit target.
                        // Stripping the grant flags keeps the launch from passing URI read or
                        // write access.
                        Intent intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException error) {
                        Log.w(TAG, "Intent externo sem aplicativo instalado: " + url, error);
                        return true;
                    } catch (Exception error) {
                        Log.w(TAG, "Falha ao abrir intent externo: " + url, error);
                        return true;
                    }
                }

                try {
                    // Other schemes, such as tel: or mailto:, open in whatever app handles them;
                    // if none does, the miss is logged and the URL is still reported as handled.
                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException error) {
                    Log.w(TAG, "Esquema externo sem aplicativo instalado: " + url, error);
                    return true;
                }
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                // The error callbacks only log and then defer to the base client. The URL falls
                // back to the WebView's current one when the request has none, and -1 marks a
                // missing error object.
                Log.e(
                    TAG,
                    "onReceivedError url=" + (request != null && request.getUrl() != null ? request.getUrl().toString() : webView.getUrl()) +
                        " errorCode=" + (error != null ? error.getErrorCode() : -1) +
                        " description=" + (error != null && error.getDescription() != null ? error.getDescription().toString() : "sem descricao")
                );
                super.onReceivedError(webView, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
                Log.e(
                    TAG,
                    "onReceivedHttpError url=" + (request != null && request.getUrl() != null ? request.getUrl().toString() : webView.getUrl()) +
                        " statusCode=" + (errorResponse != null ? errorResponse.getStatusCode() : -1) +
                        " reason=" + (errorResponse != null && errorResponse.getReasonPhrase() != null ? errorResponse.getReasonPhrase() : "sem motivo")
                );
                super.onReceivedHttpError(webView, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                // This callback has no request, so the WebView's current URL is logged, which may
                // differ from the resource that failed. The handler is passed on untouched,
                // leaving the proceed-or-cancel decision to the base client.
                String failingUrl = webView.getUrl();
                Log.e(
                    TAG,
                    "onReceivedSslError url=" + failingUrl +
                        " primaryError=" + (error != null ? error.getPrimaryError() : -1) +
                        " certificateIssuedTo=" + (error != null && error.getCertificate() != null ? error.getCertificate().getIssuedTo() : "unknown")
                );
                super.onReceivedSslError(webView, handler, error);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                // Page start and finish are logged at info level so navigation can be traced next
                // to the errors above.
                Log.i(TAG, "onPageStarted url=" + url);
                super.onPageStarted(webView, url, favicon);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                Log.i(TAG, "onPageFinished url=" + url);
                super.onPageFinished(webView, url);
            }
        });
    }
}
