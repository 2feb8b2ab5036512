/*
 * Drives the FloatingOverlay plugin through Page, one bridge call at a time. Each test checks the
 * answer's success flag, data or error message, and the side effects Robolectric records: started
 * activities, started and stopped services, and the shared-preferences queue. The overlay
 * permission reads as denied until a test grants it with ShadowSettings.setCanDrawOverlays. The
 * started-intent queues are consumed in order, so each getNext call takes one intent, and a later
 * assertNull proves that nothing else was launched.
 */
package br.com.landefen.rotaboa.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class FloatingOverlayPluginTest {

    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Test
    public void getNativeAppInfoAnswersTheManifestVersion() throws Exception {
        JSONObject info = new Page().call("getNativeAppInfo", "{}").getJSONObject("data");

        // The expected values follow the build's versionName, versionCode and applicationId, so a
        // version change in the build must change them here too.
        assertEquals("1.0.5", info.getString("versionName"));
        assertEquals(6, info.getLong("versionCode"));
        assertEquals("br.com.landefen.rotaboa.beta", info.getString("applicationId"));
    }

    @Test
    public void permissionIsCheckedAndRequestedFromTheSettingsScreen() throws Exception {
        Page page = new Page();

        assertFalse(page.call("checkPermission", "{}").getJSONObject("data").getBoolean("granted"));
        // Without the permission, requestPermission still answers success and launches the system
        // screen for granting overlays, pointed at this package through a package: URI.
        assertTrue(page.call("requestPermission", "{}").getBoolean("success"));
        Intent settings = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:br.com.landefen.rotaboa.beta", settings.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // After granting, the check flips and requestPermission answers success without launching
        // anything, which the empty queue two lines down confirms.
        assertTrue(page.call("checkPermission", "{}").getJSONObject("data").getBoolean("granted"));
        assertTrue(page.call("requestPermission", "{}").getBoolean("success"));
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void showOverlayNeedsThePermissionThenStartsTheServiceWithTheCallsFields() throws Exception {
        Page page = new Page();
        // With empty options and no permission, the call is refused with a fixed message before
        // any service intent is queued.
        JSONObject refused = page.call("showOverlay", "{}");
        assertFalse(refused.getBoolean("success"));
        assertEquals("Permissão de sobreposição não concedida", refused.getJSONObject("error").getString("message"));
        assertNull(app.getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // Every value except autoNavigate is a JSON string, because the stub's
        // PluginCall.getString returns its default for any value that is not a string.
        assertTrue(page.call("showOverlay", "{\"stopSequence\":\"2\",\"address\":\"Rua B, 20\",\"stopId\":\"b\","
                + "\"latitude\":\"-23.5\",\"autoNavigate\":false}").getBoolean("success"));
        Intent intent = app.getNextStartedService();
        assertEquals(FloatingOverlayService.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("stopSequence"));
        assertEquals("Rua B, 20", intent.getStringExtra("address"));
        assertEquals("b", intent.getStringExtra("stopId"));
        assertEquals("-23.5", intent.getStringExtra("latitude"));
        assertFalse(intent.getBooleanExtra("autoNavigate", true));
        // Fields this call left out arrive with defaults: 1 for both counts, an empty longitude,
        // the named navigation app, an empty stops array and no trigger.
        assertEquals("1", intent.getStringExtra("totalStops"));
        assertEquals("1", intent.getStringExtra("packagesCount"));
        assertEquals("", intent.getStringExtra("longitude"));
        assertEquals("Google Maps", intent.getStringExtra("navigationApp"));
        assertEquals("[]", intent.getStringExtra("stopsJson"));
        assertFalse(intent.getBooleanExtra("triggerAutoNavigate", true));
    }

    @Test
    public void updateOverlayStartsTheServiceAndHideOverlayStopsIt() throws Exception {
        Page page = new Page();

        // This test never grants the permission, yet updateOverlay is expected to start the
        // service, unlike showOverlay.
        assertTrue(page.call("updateOverlay", "{\"stopSequence\":\"3\",\"navigationApp\":\"Waze\"}").getBoolean("success"));
        Intent update = app.getNextStartedService();
        assertEquals("3", update.getStringExtra("stopSequence"));
        assertEquals("Waze", update.getStringExtra("navigationApp"));

        assertTrue(page.call("hideOverlay", "{}").getBoolean("success"));
        assertEquals(FloatingOverlayService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void pendingActionsAreReadAsJsonTextAndCleared() throws Exception {
        Page page = new Page();
        assertEquals("[]", page.call("getPendingActions", "{}").getJSONObject("data").getString("actionsJson"));

        String queued = "[{\"stopId\":\"a\",\"action\":\"DELIVERED\",\"timestamp\":1}]";
        // Writes the queue straight into the preferences file and key the plugin reads. Commit
        // finishes before the next call, and the stored text must come back unchanged.
        page.activity.getSharedPreferences("rotaboa_overlay_prefs", Context.MODE_PRIVATE).edit()
                .putString("pending_actions", queued).commit();
        assertEquals(queued, page.call("getPendingActions", "{}").getJSONObject("data").getString("actionsJson"));

        assertTrue(page.call("clearPendingActions", "{}").getBoolean("success"));
        assertEquals("[]", page.call("getPendingActions", "{}").getJSONObject("data").getString("actionsJson"));
    }

    @Test
    public void anUnknownMethodIsRejected() throws Exception {
        // The bridge stub finds no @PluginMethod named startNavigation, so it rejects with its
        // not-implemented message, which names the call as pluginId.methodName.
        JSONObject answer = new Page().call("startNavigation", "{}");

        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("error").getString("message").contains("FloatingOverlay.startNavigation"));
    }
}
