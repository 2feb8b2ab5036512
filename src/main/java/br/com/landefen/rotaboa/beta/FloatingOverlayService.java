/*
 * Draws a draggable window over other apps that shows the current delivery stop, either as a small
 * bubble or as an expanded card with navigate, delivered, failed and open-app buttons. onCreate
 * inflates the layout and adds the window once, and each onStartCommand loads the stop list and
 * current-stop fields from the plugin's intent extras. Marking a stop delivered or failed queues
 * the action in shared preferences and forwards it to the static listener if one is set. It then
 * moves the display to the next pending stop in the in-memory list, or stops the service when none
 * remains.
 */
package br.com.landefen.rotaboa.beta;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FloatingOverlayService extends Service {

    private static final String TAG = "FloatingOverlayService";
    /**
     * Same file and key the plugin reads and clears; the two must stay in step.
     */
    private static final String PREFS_NAME = "rotaboa_overlay_prefs";
    private static final String KEY_PENDING_ACTIONS = "pending_actions";

    private WindowManager windowManager;
    private View overlayView;
    /**
     * Shared by addView, the drag handler and updateViewLayout; x and y are pixel offsets from the
     * top-left corner because gravity is TOP|START.
     */
    private WindowManager.LayoutParams params;

    // Views
    private LinearLayout bubbleView;
    private LinearLayout cardView;
    private TextView bubbleStopNumber;
    private TextView bubblePkgBadge;
    private TextView cardStopHeader;
    private TextView cardPackagesCount;
    private TextView cardAddress;

    // Logic variables
    private final List<OverlayStop> stopsList = new ArrayList<>();
    /**
     * Describe the stop currently shown. The Delivered and Failed buttons report currentStopId,
     * and openNavigation reads currentLat and currentLng, which are null when an intent lacks
     * those extras.
     */
    private String currentStopId = "";
    private String currentStopSequence = "1";
    private String totalStopsCount = "1";
    private String currentLat = "";
    private String currentLng = "";
    private String currentNavApp = "Google Maps";
    private boolean autoNavigateOnAction = true;
    /**
     * Records which of bubble and card is visible; only toggleCard changes it.
     */
    private boolean isExpanded = false;

    public interface OverlayActionListener {
        void onOverlayAction(String action, String stopId);
    }

    public static class OverlayStop {
        public String id = "";
        public String sequence = "1";
        public String address = "";
        public String packagesCount = "1";
        public String latitude = "";
        public String longitude = "";
        public String status = "PENDING";
    }

    /**
     * Static so the plugin can set it without binding to the service. While it is null, delivered
     * and failed actions are only queued in preferences.
     */
    private static OverlayActionListener actionListener;

    public static void setActionListener(OverlayActionListener listener) {
        actionListener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        overlayView = inflater.inflate(R.layout.floating_overlay_layout, null);

        bubbleView = overlayView.findViewById(R.id.overlay_bubble);
        cardView = overlayView.findViewById(R.id.overlay_card);

        bubbleStopNumber = overlayView.findViewById(R.id.bubble_stop_number);
        bubblePkgBadge = overlayView.findViewById(R.id.bubble_pkg_badge);

        cardStopHeader = overlayView.findViewById(R.id.card_stop_header);
        cardPackagesCount = overlayView.findViewById(R.id.card_packages_count);
        cardAddress = overlayView.findViewById(R.id.card_address);

        int layoutFlag;
        // TYPE_APPLICATION_OVERLAY is the window type for drawing over other apps from Android O;
        // earlier versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutFlag = WindowManager.LayoutParams.TYPE_PHONE;
        }

        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, // Permite clicar nos botões sem perder toque de fundo
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 20;
        params.y = 200;

        setupTouchListener();
        setupClickListeners();

        // Listeners are attached before the view is added. onCreate runs once per service
        // lifetime, so later start commands update this same window instead of adding another.
        windowManager.addView(overlayView, params);
    }

    private void setupTouchListener() {
        // Only the bubble is draggable; a press that never moves more than 10 pixels on either
        // axis counts as a tap and toggles the card on release.
        bubbleView.setOnTouchListener(new View.OnTouchListener() {
            private int initialX, initialY;
            private float initialTouchX, initialTouchY;
            private boolean isMoving = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        isMoving = false;
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Offsets are measured in raw screen coordinates from the ACTION_DOWN
                        // point. A press at x 100 that moves to 115 gives dx 15, so params.x
                        // becomes the starting x plus 15; a move to 105 stays under the threshold
                        // and changes nothing.
                        int dx = (int) (event.getRawX() - initialTouchX);
                        int dy = (int) (event.getRawY() - initialTouchY);

                        if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                            isMoving = true;
                            params.x = initialX + dx;
                            params.y = initialY + dy;
                            windowManager.updateViewLayout(overlayView, params);
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                        // isMoving stays set until the next ACTION_DOWN, so releasing after a
                        // drag, even back near the start point, does not toggle the card.
                        if (!isMoving) {
                            vibrateFeedback();
                            toggleCard();
                        }
                        return true;
                }
                return false;
            }
        });
    }

    private void toggleCard() {
        isExpanded = !isExpanded;
        if (isExpanded) {
            bubbleView.setVisibility(View.GONE);
            cardView.setVisibility(View.VISIBLE);
        } else {
            cardView.setVisibility(View.GONE);
            bubbleView.setVisibility(View.VISIBLE);
        }
    }

    private void vibrateFeedback() {
        try {
            // VibratorManager exists from Android S and VibrationEffect from O; before O only the
            // millisecond overload is available. Each branch gives the same 50 ms pulse, and any
            // exception is dropped so feedback never interrupts the action that asked for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                if (vibratorManager != null) {
                    Vibrator vibrator = vibratorManager.getDefaultVibrator();
                    vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                }
            } else {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(50);
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    private void openNavigation() {
        vibrateFeedback();
        // Both coordinates must be non-null and non-empty; they come straight from the intent or
        // from the next stop's fields.
        if (currentLat != null && !currentLat.isEmpty() && currentLng != null && !currentLng.isEmpty()) {
            try {
                Intent navIntent;
                // Only a navigation app equal to Waze, ignoring case, picks the Waze URI; every
                // other value uses the Google Maps navigation URI.
                if ("Waze".equalsIgnoreCase(currentNavApp)) {
                    navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("waze://?ll=" + currentLat + "," + currentLng + "&navigate=yes"));
                } else {
                    navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + currentLat + "," + currentLng));
                }
                // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
                navIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(navIntent);
            } catch (Exception e) {
                // Fallback para Geo Uri
                try {
                    // If no app handles the chosen URI, startActivity throws and a generic geo:
                    // URI is tried so any installed map app can take it; the toast appears only
                    // when that fails too.
                    Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + currentLat + "," + currentLng + "?q=" + currentLat + "," + currentLng));
                    geoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(geoIntent);
                } catch (Exception err) {
                    Toast.makeText(this, "Nenhum aplicativo de GPS (Maps/Waze) encontrado", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(this, "Coordenadas não disponíveis para navegação", Toast.LENGTH_SHORT).show();
        }
    }

    private void openMainActivity() {
        vibrateFeedback();
        try {
            Intent launchIntent = new Intent(this, MainActivity.class);
            // SINGLE_TOP with REORDER_TO_FRONT brings a running MainActivity forward instead of
            // stacking a new one. If the explicit start throws, the package's launcher intent is
            // tried, and any failure there is ignored.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(launchIntent);
        } catch (Exception e) {
            try {
                Intent fallback = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (fallback != null) {
                    fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(fallback);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Read, append and write back the queued JSON array: from "[]", one delivered tap leaves
     * [{"stopId":"s1","action":"DELIVERED","timestamp":ms}]. If the stored text does not parse,
     * JSONArray throws and the action is only logged, not queued.
     */
    private void savePendingAction(String stopId, String action) {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String existingActionsJson = prefs.getString(KEY_PENDING_ACTIONS, "[]");
            JSONArray actionsArray = new JSONArray(existingActionsJson);

            JSONObject actionObj = new JSONObject();
            actionObj.put("stopId", stopId);
            actionObj.put("action", action);
            actionObj.put("timestamp", System.currentTimeMillis());
            actionsArray.put(actionObj);

            prefs.edit().putString(KEY_PENDING_ACTIONS, actionsArray.toString()).apply();
        } catch (Exception e) {
            Log.e(TAG, "Erro ao salvar acao pendente", e);
        }
    }

    /**
     * The Delivered and Failed buttons call this with the stop on display. The action is persisted
     * before the listener is told, so it survives when no WebView listens or the listener throws.
     * The listener gets the action lowercased, while the queue and the stop's status keep the
     * uppercase form.
     */
    private void advanceToNextStop(String completedStopId, String action) {
        vibrateFeedback();
        // Fecha o card para voltar ao estado de bolha
        toggleCard();

        // 1. Salvar em persistência
        savePendingAction(completedStopId, action);

        // 2. Notificar WebView se existir
        if (actionListener != null) {
            try {
                actionListener.onOverlayAction(action.toLowerCase(), completedStopId);
            } catch (Exception ignored) {}
        }

        // 3. Encontrar a parada concluída e a próxima parada pendente
        int currentIndex = -1;
        for (int i = 0; i < stopsList.size(); i++) {
            if (stopsList.get(i).id.equals(completedStopId)) {
                currentIndex = i;
                // Overwriting the status with the action string takes this stop out of the PENDING
                // searches below.
                stopsList.get(i).status = action; // Marcar localmente
                break;
            }
        }

        // Procurar a próxima parada pendente (PENDING)
        int nextIndex = -1;
        // Search forward from the completed stop first, then wrap to the start while skipping the
        // completed id. With A, B and C pending, completing B picks C; completing C then wraps and
        // picks A. If the id is not in the list, only the wrap pass runs and picks the first
        // pending stop with another id.
        if (currentIndex >= 0) {
            for (int i = currentIndex + 1; i < stopsList.size(); i++) {
                if ("PENDING".equalsIgnoreCase(stopsList.get(i).status)) {
                    nextIndex = i;
                    break;
                }
            }
        }

        // Se não houver próxima depois dela, olhar desde o início
        if (nextIndex < 0) {
            for (int i = 0; i < stopsList.size(); i++) {
                if ("PENDING".equalsIgnoreCase(stopsList.get(i).status) && !stopsList.get(i).id.equals(completedStopId)) {
                    nextIndex = i;
                    break;
                }
            }
        }

        // 4. Se houver próxima parada, atualizar a UI flutuante de IMEDIATO
        if (nextIndex >= 0) {
            OverlayStop next = stopsList.get(nextIndex);
            // Captured before currentStopSequence is overwritten, so the toast names the stop just
            // finished.
            String completedSeq = currentStopSequence;
            
            // Atualizar variáveis
            currentStopId = next.id;
            currentStopSequence = next.sequence;
            currentLat = next.latitude;
            currentLng = next.longitude;

            // Atualizar Bolha
            bubbleStopNumber.setText(next.sequence);
            bubblePkgBadge.setText("\uD83D\uDCE6 " + next.packagesCount); // 📦

            // Atualizar Card
            String totalCount = (totalStopsCount != null && !totalStopsCount.isEmpty()) 
                    ? totalStopsCount 
                    : String.valueOf(stopsList.size());
            // The header uses the last total received from the intent, falling back to the list
            // size only when that total is null or empty.
            cardStopHeader.setText("Parada " + next.sequence + " de " + totalCount);
            cardPackagesCount.setText("\uD83D\uDCE6 " + next.packagesCount + " volume(s)"); // 📦
            cardAddress.setText(next.address);

            // Any action other than DELIVERED, compared ignoring case, produces the not-delivered
            // message.
            String resultMsg = ("DELIVERED".equalsIgnoreCase(action)) 
                    ? "\u2713 Parada " + completedSeq + " entregue! Próxima: #" + next.sequence // ✓
                    : "\u2715 Parada " + completedSeq + " não entregue! Próxima: #" + next.sequence; // ✕
            
            Toast.makeText(this, resultMsg, Toast.LENGTH_SHORT).show();

            // Set from the autoNavigate extra on each start command; when true, guidance to the
            // new stop opens immediately.
            if (autoNavigateOnAction) {
                openNavigation();
            }
        } else {
            // Todas finalizadas -> Redirecionar para o App
            Toast.makeText(this, "\uD83C\uDF89 Todas as paradas concluídas!", Toast.LENGTH_LONG).show(); // 🎉
            // With no other pending stop, the app is brought forward and the service stops itself;
            // its onDestroy removes the window.
            openMainActivity();
            stopSelf();
        }
    }

    private void setupClickListeners() {
        // Collapse button
        ImageButton btnCollapse = overlayView.findViewById(R.id.btn_collapse_overlay);
        btnCollapse.setOnClickListener(v -> {
            vibrateFeedback();
            toggleCard();
        });

        // Navigate button (Abrir Maps/Waze)
        Button btnNavigate = overlayView.findViewById(R.id.btn_overlay_navigate);
        btnNavigate.setOnClickListener(v -> openNavigation());

        // Delivered Action
        Button btnDelivered = overlayView.findViewById(R.id.btn_overlay_delivered);
        btnDelivered.setOnClickListener(v -> {
            advanceToNextStop(currentStopId, "DELIVERED");
        });

        // Failed Action
        Button btnFailed = overlayView.findViewById(R.id.btn_overlay_failed);
        btnFailed.setOnClickListener(v -> {
            advanceToNextStop(currentStopId, "FAILED");
        });

        // Open main app action
        Button btnOpenApp = overlayView.findViewById(R.id.btn_overlay_open_app);
        // Unlike Delivered and Failed, this action is not queued in preferences, so it reaches the
        // web side only while a listener is set.
        btnOpenApp.setOnClickListener(v -> {
            openMainActivity();
            if (actionListener != null) {
                actionListener.onOverlayAction("openApp", currentStopId);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each showOverlay or updateOverlay call arrives here. Fields whose extras are missing
        // keep their previous values, except currentStopId, currentLat and currentLng, which take
        // null, and autoNavigateOnAction, which falls back to true.
        if (intent != null) {
            String stopsJson = intent.getStringExtra("stopsJson");
            // The list is replaced only when stopsJson is present and parses, and it is cleared
            // after the array parses, so "[]" empties it. An entry without a sequence gets its
            // one-based position, so the third entry becomes "3".
            if (stopsJson != null && !stopsJson.isEmpty()) {
                try {
                    JSONArray array = new JSONArray(stopsJson);
                    stopsList.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        OverlayStop s = new OverlayStop();
                        s.id = obj.optString("id", "");
                        s.sequence = obj.optString("sequence", String.valueOf(i + 1));
                        s.address = obj.optString("address", "");
                        s.packagesCount = obj.optString("packagesCount", "1");
                        s.latitude = obj.optString("latitude", "");
                        s.longitude = obj.optString("longitude", "");
                        s.status = obj.optString("status", "PENDING");
                        stopsList.add(s);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao parsear stopsJson", e);
                }
            }

            String stopSequence = intent.getStringExtra("stopSequence");
            String totalStops = intent.getStringExtra("totalStops");
            String address = intent.getStringExtra("address");
            String packagesCount = intent.getStringExtra("packagesCount");
            currentStopId = intent.getStringExtra("stopId");
            currentLat = intent.getStringExtra("latitude");
            currentLng = intent.getStringExtra("longitude");
            String navApp = intent.getStringExtra("navigationApp");
            if (navApp != null && !navApp.isEmpty()) {
                currentNavApp = navApp;
            }

            // An empty total keeps the previous value, initially "1".
            if (totalStops != null && !totalStops.isEmpty()) {
                totalStopsCount = totalStops;
            }

            if (stopSequence != null) {
                currentStopSequence = stopSequence;
                bubbleStopNumber.setText(stopSequence);
            }
            if (packagesCount != null) {
                bubblePkgBadge.setText("\uD83D\uDCE6 " + packagesCount); // 📦
                cardPackagesCount.setText("\uD83D\uDCE6 " + packagesCount + " volume(s)"); // 📦
            }
            if (stopSequence != null && totalStopsCount != null) {
                cardStopHeader.setText("Parada " + stopSequence + " de " + totalStopsCount);
            }
            if (address != null) {
                cardAddress.setText(address);
            }

            autoNavigateOnAction = intent.getBooleanExtra("autoNavigate", true);
            // triggerAutoNavigate opens guidance right away, independent of autoNavigate, which
            // only governs navigation after a delivered or failed tap.
            if (intent.getBooleanExtra("triggerAutoNavigate", false)) {
                openNavigation();
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed; the overlay stays gone until the plugin starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the view here is what takes the overlay off screen after stopService or
        // stopSelf.
        if (overlayView != null && windowManager != null) {
            windowManager.removeView(overlayView);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is only started and stopped.
        return null;
    }
}
