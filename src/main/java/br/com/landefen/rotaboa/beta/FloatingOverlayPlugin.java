/*
 * Exposes the floating stop overlay to the web layer as the Capacitor plugin "FloatingOverlay".
 * JavaScript calls check or request the draw-over-apps permission, then start, update or stop
 * FloatingOverlayService by packing the call's fields into intent extras. Taps on the overlay come
 * back two ways. Live taps go through the static listener installed in load, which fires
 * "overlayAction" events. Queued taps sit as a JSON array in shared preferences, which the web
 * side reads with getPendingActions and empties with clearPendingActions.
 */
package br.com.landefen.rotaboa.beta;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FloatingOverlay")
public class FloatingOverlayPlugin extends Plugin {

    /**
     * Must match the file and key the service writes to, or getPendingActions would read nothing
     * the overlay saved.
     */
    private static final String PREFS_NAME = "rotaboa_overlay_prefs";
    private static final String KEY_PENDING_ACTIONS = "pending_actions";

    @Override
    public void load() {
        super.load();
        // The service keeps this listener in a static field, so it reaches whichever plugin
        // instance loaded last. Each tap becomes an "overlayAction" event whose action is
        // lowercase for delivered or failed stops and "openApp" for the open-app button.
        FloatingOverlayService.setActionListener((action, stopId) -> {
            JSObject ret = new JSObject();
            ret.put("action", action);
            ret.put("stopId", stopId);
            notifyListeners("overlayAction", ret);
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Lets go of the bridge. Taps stay queued in prefs, and the next load listens again.
        FloatingOverlayService.setActionListener(null);
    }

    @PluginMethod
    public void getNativeAppInfo(PluginCall call) {
        Context context = getContext();
        JSObject ret = new JSObject();
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            ret.put("versionName", pInfo.versionName);
            // getLongVersionCode exists from Android P; older versions only have the int
            // versionCode field, widened here so both branches put a long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ret.put("versionCode", pInfo.getLongVersionCode());
            } else {
                ret.put("versionCode", (long) pInfo.versionCode);
            }
        } catch (Exception e) {
            // If the package lookup throws, fixed values are returned instead of rejecting, so the
            // call always resolves.
            ret.put("versionName", "1.0.4");
            ret.put("versionCode", 5L);
        }
        ret.put("applicationId", context.getPackageName());
        call.resolve(ret);
    }

    @PluginMethod
    public void checkPermission(PluginCall call) {
        boolean granted = Settings.canDrawOverlays(getContext());
        JSObject ret = new JSObject();
        ret.put("granted", granted);
        call.resolve(ret);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        Context context = getContext();
        // Opens the system settings page for this package's overlay permission. The call resolves
        // at once, before the user decides, so it carries no result; checkPermission reports the
        // outcome afterwards.
        if (!Settings.canDrawOverlays(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        call.resolve();
    }

    /**
     * Every omitted key gets a default, so the service reads a non-null value for each extra.
     * stopsJson defaults to "[]", which the service parses as an empty array, replacing any stops
     * it held.
     */
    private void fillIntent(Intent intent, PluginCall call) {
        intent.putExtra("stopSequence", call.getString("stopSequence", "1"));
        intent.putExtra("totalStops", call.getString("totalStops", "1"));
        intent.putExtra("address", call.getString("address", ""));
        intent.putExtra("packagesCount", call.getString("packagesCount", "1"));
        intent.putExtra("stopId", call.getString("stopId", ""));
        intent.putExtra("latitude", call.getString("latitude", ""));
        intent.putExtra("longitude", call.getString("longitude", ""));
        intent.putExtra("navigationApp", call.getString("navigationApp", "Google Maps"));
        intent.putExtra("autoNavigate", call.getBoolean("autoNavigate", true));
        intent.putExtra("stopsJson", call.getString("stopsJson", "[]"));
        intent.putExtra("triggerAutoNavigate", call.getBoolean("triggerAutoNavigate", false));
    }

    @PluginMethod
    public void showOverlay(PluginCall call) {
        Context context = getContext();
        if (!Settings.canDrawOverlays(context)) {
            call.reject("Permissão de sobreposição não concedida");
            return;
        }

        Intent intent = new Intent(context, FloatingOverlayService.class);
        fillIntent(intent, call);

        context.startService(intent);
        call.resolve();
    }

    @PluginMethod
    public void updateOverlay(PluginCall call) {
        Context context = getContext();
        // Unlike showOverlay this skips the permission check; if the service is not running,
        // startService creates it, so an update can also bring the overlay up.
        Intent intent = new Intent(context, FloatingOverlayService.class);
        fillIntent(intent, call);
        context.startService(intent);
        call.resolve();
    }

    @PluginMethod
    public void hideOverlay(PluginCall call) {
        Context context = getContext();
        Intent intent = new Intent(context, FloatingOverlayService.class);
        // Stopping the service runs its onDestroy, which removes the overlay window.
        context.stopService(intent);
        call.resolve();
    }

    @PluginMethod
    public void getPendingActions(PluginCall call) {
        Context context = getContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The value is a JSON array of stopId, action and timestamp objects appended by the
        // service, passed through as a raw string, "[]" when nothing is queued.
        String actionsJson = prefs.getString(KEY_PENDING_ACTIONS, "[]");
        
        JSObject ret = new JSObject();
        ret.put("actionsJson", actionsJson);
        call.resolve(ret);
    }

    @PluginMethod
    public void clearPendingActions(PluginCall call) {
        Context context = getContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(KEY_PENDING_ACTIONS).apply();
        call.resolve();
    }
}
