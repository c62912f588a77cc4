package za.co.calvetra.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.WebViewListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone app's start: a Capacitor bridge with the app's plugins. It is also the car's way into
 * the web layer: car actions, a destination picked in the car and a tapped push all arrive here,
 * either through runCarAction or as an intent, and are handed on as window events.
 */
public class MainActivity extends BridgeActivity {
    private static final String TAG = "GuardRouteMain";
    private static final String FLEET_PACKAGE = "za.co.calvetra.fleet";
    private static final String CAR_ACTION = "za.co.calvetra.fleet.CAR_ACTION";
    private static final String SELECT_DESTINATION = "za.co.calvetra.fleet.SELECT_DESTINATION";
    private static final String PUSH_OPEN = "za.co.calvetra.fleet.PUSH_OPEN";

    /**
     * The instance whose bridge is running, set on create and cleared on destroy.
     */
    private static MainActivity running;

    /**
     * Events wait here until the page has loaded, so a cold start loses none of them.
     */
    private final List<Runnable> untilPageLoaded = new ArrayList<>();
    private boolean pageLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(NativeMapsPlugin.class);
        registerPlugin(AndroidAutoStatePlugin.class);
        registerPlugin(BiometricAuthPlugin.class);
        registerPlugin(GuardRoutePushPlugin.class);
        registerPlugin(GuardRouteHeartPlugin.class);
        super.onCreate(savedInstanceState);
        if (bridge != null) {
            bridge.addWebViewListener(new WebViewListener() {
                @Override
                public void onPageLoaded(WebView webView) {
                    pageLoaded = true;
                    for (Runnable event : untilPageLoaded) event.run();
                    untilPageLoaded.clear();
                }
            });
            running = this;
        }
        // The keep-alive service is started by a push and by the app.
        if (FLEET_PACKAGE.equals(getPackageName())) {
            try {
                ContextCompat.startForegroundService(this, new Intent(this, FleetKeepAliveService.class));
            } catch (RuntimeException refused) {
                Log.w(TAG, "Fleet keep-alive service could not start", refused);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (running == this) running = null;
        super.onDestroy();
    }

    /**
     * BridgeActivity hands the starting intent here too, once its bridge exists.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (bridge == null || intent == null || intent.getAction() == null) return;
        switch (intent.getAction()) {
            case CAR_ACTION:
                String action = intent.getStringExtra("carAction");
                if (action != null) carAction(action);
                break;
            case SELECT_DESTINATION:
                carAction(destinationAction(intent));
                break;
            case PUSH_OPEN:
                JSObject data = new JSObject();
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        Object value = extras.get(key);
                        if (value instanceof String) data.put(key, value);
                    }
                }
                toWebLayer("pushOpen", data);
                break;
            default:
                break;
        }
    }

    /**
     * Hands a car action to the running app's web layer. False when no instance is running with
     * its bridge; the caller then starts this activity with a CAR_ACTION intent.
     */
    static boolean runCarAction(String action) {
        MainActivity activity = running;
        if (activity == null || activity.bridge == null) return false;
        try {
            activity.carAction(action);
            return true;
        } catch (RuntimeException failure) {
            Log.w(TAG, "Car action could not reach the web layer: " + action, failure);
            return false;
        }
    }

    /**
     * Keeps the system bars in step with the car's day and night: dark icons by day, light icons
     * at night.
     */
    static void applySystemTheme(AppCompatActivity activity, boolean night) {
        Window window = activity.getWindow();
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
        bars.setAppearanceLightStatusBars(!night);
        bars.setAppearanceLightNavigationBars(!night);
    }

    private void carAction(String action) {
        // The car's live map follows the vehicle again as well.
        if ("recenter".equals(action)) GuardRouteAutoState.recenterMap();
        JSObject data = new JSObject();
        data.put("action", action);
        toWebLayer("carAction", data);
    }

    /**
     * The Fleet destination action: "destination|" and a JSON object of the name, the query as
     * address, and each coordinate that is a number (free text carries NaN).
     */
    private static String destinationAction(Intent intent) {
        JSONObject destination = new JSONObject();
        try {
            destination.put("name", intent.getStringExtra("name"));
            destination.put("address", intent.getStringExtra("query"));
            double lat = intent.getDoubleExtra("lat", Double.NaN);
            double lng = intent.getDoubleExtra("lng", Double.NaN);
            if (Double.isFinite(lat)) destination.put("lat", lat);
            if (Double.isFinite(lng)) destination.put("lng", lng);
        } catch (JSONException impossible) {
            // Only finite numbers are put.
        }
        return "destination|" + destination;
    }

    private void toWebLayer(String event, JSObject data) {
        Runnable send = () -> bridge.triggerWindowJSEvent(event, data.toString());
        if (pageLoaded) send.run();
        else untilPageLoaded.add(send);
    }
}
