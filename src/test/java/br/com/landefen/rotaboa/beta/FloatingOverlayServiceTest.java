/*
 * Runs FloatingOverlayService under a ServiceController fed only with the intents that the plugin
 * starts. It then inspects the overlay window added to the WindowManager and fakes taps, drags and
 * button clicks. It checks toasts, launched activities, the pending-actions queue and the events
 * the page hears. Each send and click drains the main looper before anything is asserted. Tests
 * depend on the service keeping its state between commands on the same instance.
 */
package br.com.landefen.rotaboa.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingOverlayServiceTest {

    /**
     * Three stops whose fields are all strings: ids a, b and c sit at sequences 1, 2 and 3 with 2,
     * 1 and 4 packages, so the next stop after c wraps back to a.
     */
    private static final String STOPS = "[{\"id\":\"a\",\"sequence\":\"1\",\"address\":\"Rua A, 10\",\"packagesCount\":\"2\","
            + "\"latitude\":\"-23.1\",\"longitude\":\"-46.1\"},"
            + "{\"id\":\"b\",\"sequence\":\"2\",\"address\":\"Rua B, 20\",\"packagesCount\":\"1\",\"latitude\":\"-23.2\",\"longitude\":\"-46.2\"},"
            + "{\"id\":\"c\",\"sequence\":\"3\",\"address\":\"Rua C, 30\",\"packagesCount\":\"4\",\"latitude\":\"-23.3\",\"longitude\":\"-46.3\"}]";

    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private Page page;
    private ServiceController<FloatingOverlayService> overlay;

    @Before
    public void openTheApp() {
        page = new Page();
        // Granted before each test so showOverlay is never refused here. Page comes first because
        // building it starts MainActivity and its bridge.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Shows the overlay for stop a of STOPS (or updates it), as the page does, and runs the started intent. */
    private void send(String method, String fields) throws Exception {
        // Every send carries stop a's full field set, so a test overrides only what it appends;
        // the later copy of a repeated key wins, as the updateOverlay cases expect. stopsJson
        // travels as a quoted string holding the array, not as an array.
        page.call(method, "{\"stopId\":\"a\",\"stopSequence\":\"1\",\"totalStops\":\"3\",\"address\":\"Rua A, 10\","
                + "\"packagesCount\":\"2\",\"latitude\":\"-23.1\",\"longitude\":\"-46.1\",\"stopsJson\":" + JSONObject.quote(STOPS)
                + (fields.isEmpty() ? "" : "," + fields) + "}");
        Intent intent = app.getNextStartedService();
        // The first intent creates the service. Later sends hand their intent to the same
        // instance, so whatever the service keeps between commands carries across sends.
        overlay = overlay == null ? Robolectric.buildService(FloatingOverlayService.class, intent).create() : overlay.withIntent(intent);
        overlay.startCommand(0, 1);
        // Drains work the service posted to the main thread, so views and launched activities are
        // in place before any assertion.
        shadowOf(page.activity.getMainLooper()).idle();
    }

    private List<View> windows() {
        WindowManager windowManager = (WindowManager) overlay.get().getSystemService(Context.WINDOW_SERVICE);
        // Keeps only windows that contain the bubble view, so other views the window manager holds
        // are not counted as overlays.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().stream()
                .filter(window -> window.findViewById(R.id.overlay_bubble) != null).collect(Collectors.toList());
    }

    private View view(int id) {
        return windows().get(0).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void touchBubble(int action, float x) {
        // y stays at 100 for every event, so only x changes between down, move and up.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 100, 0);
        view(R.id.overlay_bubble).dispatchTouchEvent(event);
        event.recycle();
    }

    private void click(int id) {
        view(id).performClick();
        shadowOf(page.activity.getMainLooper()).idle();
    }

    private void assertShowsStop(String sequence, String packages, String address) {
        assertEquals(sequence, text(R.id.bubble_stop_number));
        // The bubble badge and the card's count share one prefix; only the number after it follows
        // the stop.
        assertEquals("\uD83D\uDCE6 " + packages, text(R.id.bubble_pkg_badge));
        assertEquals("Parada " + sequence + " de 3", text(R.id.card_stop_header));
        assertEquals("\uD83D\uDCE6 " + packages + " volume(s)", text(R.id.card_packages_count));
        assertEquals(address, text(R.id.card_address));
    }

    private void assertPageHeard(String action, String stopId) throws Exception {
        // Reads the last script sent to the page, so the overlayAction event must be the newest
        // message, arriving after any answer.
        JSONObject event = page.lastMessage();
        assertEquals("overlayAction", event.getString("eventName"));
        assertEquals(action, event.getJSONObject("data").getString("action"));
        assertEquals(stopId, event.getJSONObject("data").getString("stopId"));
    }

    @Test
    public void windowShowsTheStopAndFollowsUpdates() throws Exception {
        send("showOverlay", "");
        assertEquals(1, windows().size());
        assertEquals(View.VISIBLE, view(R.id.overlay_bubble).getVisibility());
        assertEquals(View.GONE, view(R.id.overlay_card).getVisibility());
        assertShowsStop("1", "2", "Rua A, 10");

        send("updateOverlay", "\"stopId\":\"b\",\"stopSequence\":\"2\",\"packagesCount\":\"1\",\"address\":\"Rua B, 20\"");
        assertShowsStop("2", "1", "Rua B, 20");

        // A stopsJson that does not parse must neither add nor drop a window; the stop shown
        // reverts to a because this send restores a's defaults.
        send("updateOverlay", "\"stopsJson\":\"not json\"");
        assertEquals(1, windows().size());
        assertShowsStop("1", "2", "Rua A, 10");
    }

    @Test
    public void bubbleTapOpensTheCardAndDragMovesTheWindow() throws Exception {
        send("showOverlay", "");
        touchBubble(MotionEvent.ACTION_DOWN, 100);
        // Down and up at the same x count as a tap: the device vibrates and the card replaces the
        // bubble.
        touchBubble(MotionEvent.ACTION_UP, 100);
        assertTrue(shadowOf(overlay.get().getSystemService(Vibrator.class)).isVibrating());
        assertEquals(View.VISIBLE, view(R.id.overlay_card).getVisibility());
        assertEquals(View.GONE, view(R.id.overlay_bubble).getVisibility());

        click(R.id.btn_collapse_overlay);
        assertEquals(View.GONE, view(R.id.overlay_card).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.overlay_bubble).getVisibility());

        touchBubble(MotionEvent.ACTION_DOWN, 100);
        touchBubble(MotionEvent.ACTION_MOVE, 160);
        touchBubble(MotionEvent.ACTION_UP, 160);
        // Moving 60 pixels between down and up is a drag: the window's x is expected at 80, and
        // the card stays closed.
        assertEquals(80, ((WindowManager.LayoutParams) windows().get(0).getLayoutParams()).x);
        assertEquals(View.GONE, view(R.id.overlay_card).getVisibility());
    }

    @Test
    public void navigateOpensWazeOrGoogleNavigation() throws Exception {
        // With triggerAutoNavigate, showing the overlay opens Waze at stop a's coordinates by
        // itself, exactly once.
        send("showOverlay", "\"navigationApp\":\"Waze\",\"triggerAutoNavigate\":true");
        assertEquals("waze://?ll=-23.1,-46.1&navigate=yes", app.getNextStartedActivity().getDataString());
        assertNull(app.getNextStartedActivity());

        // The defaults of send carry no triggerAutoNavigate, so this update opens nothing.
        send("updateOverlay", "");
        assertNull("triggerAutoNavigate opens navigation once", app.getNextStartedActivity());
        // This update sent no navigationApp, so the button falls back to Google navigation at the
        // same coordinates.
        click(R.id.btn_overlay_navigate);
        Intent google = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, google.getAction());
        assertEquals("google.navigation:q=-23.1,-46.1", google.getDataString());

        // With an empty latitude, the button launches nothing and only shows a toast.
        send("updateOverlay", "\"latitude\":\"\"");
        click(R.id.btn_overlay_navigate);
        assertNull(app.getNextStartedActivity());
        assertEquals("Coordenadas não disponíveis para navegação", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deliveredAndFailedAreQueuedToldAndMoveToTheNextStop() throws Exception {
        send("showOverlay", "");
        // Delivering a notifies the page, advances to b and shows a toast. Since autoNavigate was
        // not sent, it also opens navigation to b.
        click(R.id.btn_overlay_delivered);
        assertPageHeard("delivered", "a");
        assertShowsStop("2", "1", "Rua B, 20");
        assertEquals("\u2713 Parada 1 entregue! Próxima: #2", ShadowToast.getTextOfLatestToast());
        assertEquals("google.navigation:q=-23.2,-46.2", app.getNextStartedActivity().getDataString());
        // The same action is queued in preferences and read back through the plugin with a
        // positive timestamp.
        JSONObject queued = new JSONArray(page.call("getPendingActions", "{}").getJSONObject("data").getString("actionsJson")).getJSONObject(0);
        assertEquals("a", queued.getString("stopId"));
        assertEquals("DELIVERED", queued.getString("action"));
        assertTrue(queued.getLong("timestamp") > 0);

        // With autoNavigate false, failing b moves to c without launching navigation.
        send("updateOverlay", "\"stopId\":\"b\",\"stopSequence\":\"2\",\"autoNavigate\":false");
        click(R.id.btn_overlay_failed);
        assertPageHeard("failed", "b");
        assertShowsStop("3", "4", "Rua C, 30");
        assertEquals("\u2715 Parada 2 não entregue! Próxima: #3", ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void nextStopWrapsAroundSkipsDoneStopsAndTheRouteEnds() throws Exception {
        // Starts at c with b already DELIVERED, a status inserted into STOPS by text replacement.
        send("showOverlay", "\"stopId\":\"c\",\"stopSequence\":\"3\",\"autoNavigate\":false,"
                + "\"stopsJson\":" + JSONObject.quote(STOPS.replace("\"id\":\"b\",", "\"id\":\"b\",\"status\":\"DELIVERED\",")));
        click(R.id.btn_overlay_delivered);
        // Delivering c wraps past the end of the list and skips the finished b, landing on a.
        assertShowsStop("1", "2", "Rua A, 10");

        // Failing a leaves no open stop, so a failed stop counts as done: the route-finished
        // toast, MainActivity and stopSelf follow.
        click(R.id.btn_overlay_failed);
        assertPageHeard("failed", "a");
        assertEquals("\uD83C\uDF89 Todas as paradas concluídas!", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
        // Robolectric only records stopSelf. Destroying through the controller is what runs
        // onDestroy, after which no overlay window may remain.
        overlay.destroy();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void openAppBringsMainActivityForwardAndTellsThePage() throws Exception {
        send("showOverlay", "");
        click(R.id.btn_overlay_open_app);

        Intent open = app.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        // Masks to the three flags, so any extra flags on the intent do not fail the check.
        assertEquals(flags, open.getFlags() & flags);
        assertPageHeard("openApp", "a");
    }
}
