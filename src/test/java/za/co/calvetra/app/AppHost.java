package za.co.calvetra.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part for the tests and the start examples: the device's WebView package, the
 * launcher starting MainActivity, the page loading, and the page calling plugins through the
 * bridge as the web layer does.
 */
final class AppHost {
    private static final AtomicInteger CALLBACK_IDS = new AtomicInteger();
    private static Context process;

    private AppHost() {}

    /**
     * Android installs the app's content providers (Firebase's init provider among them) as its
     * process starts; Robolectric leaves that to the host.
     */
    static void startProcess() {
        Context app = RuntimeEnvironment.getApplication();
        if (app == process) return;
        process = app;
        freshStatics();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class),
                        provider.authority);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException missing) {
            throw new AssertionError(missing);
        }
    }

    /**
     * Robolectric keeps one class loader for many tests, so the app's static state, which a new
     * process would start without, is set back to its initial values here.
     */
    private static void freshStatics() {
        set(MainActivity.class, "running", null);
        Object[][] initial = {
            {"stateLoaded", false}, {"lastTemplateSig", ""}, {"lastTemplateInvalidateAt", 0L},
            {"templateInvalidatePending", false}, {"lastSnapAt", 0L}, {"snapFailedUntil", 0L},
            {"snapshotPending", false}, {"phoneFixAt", 0L}, {"lastGpsFixAt", -100000L},
            {"driveInfoAt", 0L}, {"liveCamAt", 0L}, {"liveMapGestureAt", 0L}, {"lastReinstallAt", 0L},
            {"lastTouchAt", 0L}, {"alertTitle", ""}, {"alertDetail", ""}, {"lastPopupKey", ""},
            {"responderCallEnabled", false}, {"responderPhone", ""}, {"hazardPts", new ArrayList<double[]>()},
            {"hazardCount", 0}, {"nightMode", false}, {"useFallbackStyle", false}, {"driveHeading", Double.NaN},
            {"currentSpeedKmh", 0.0}, {"postedSpeedKmh", -1.0}, {"thenInstruction", ""},
            {"instruction", "Select a destination"}, {"liveFollowEnabled", true}, {"visibleArea", null},
        };
        for (Object[] field : initial) set(GuardRouteAutoState.class, (String) field[0], field[1]);
    }

    /** A private field of the app, read as a test reads what the app keeps. */
    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException missing) {
            throw new AssertionError(missing);
        }
    }

    static void set(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException missing) {
            throw new AssertionError(missing);
        }
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        startProcess();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        synchronized (RecordingWebView.SCRIPTS) {
            RecordingWebView.SCRIPTS.clear();
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static ActivityController<MainActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The WebView finishes loading the page. */
    static void pageLoaded(MainActivity activity) {
        WebView webView = activity.getBridge().getWebView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, activity.getBridge().getAppUrl());
        idle();
    }

    /** Calls a plugin method as the page does and waits for its answer, the fromNative payload. */
    static JSONObject call(MainActivity activity, String plugin, String method, String options) {
        String id = "t" + CALLBACK_IDS.incrementAndGet();
        post(activity, plugin, method, options, id);
        return awaitAnswer(id);
    }

    /** Calls a plugin method that must resolve, and gives what it resolved with. */
    static JSONObject data(MainActivity activity, String plugin, String method, String options) {
        JSONObject answer = call(activity, plugin, method, options);
        if (!answer.optBoolean("success")) throw new AssertionError(answer.toString());
        return answer.optJSONObject("data");
    }

    /** Waits for the latest answer under a callback id. */
    static JSONObject awaitAnswer(String id) {
        return await(() -> answer(id), 15_000);
    }

    /** Sends a call without waiting; its answers come back under the callback id. */
    static void post(MainActivity activity, String plugin, String method, String options, String id) {
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
                + method + "\",\"options\":" + options + ",\"type\":\"message\"}");
    }

    /** Every answer so far under a callback id, oldest first. */
    static List<JSONObject> answers(String id) {
        List<JSONObject> found = new ArrayList<>();
        for (String script : scripts()) {
            JSONObject payload = payload(script, "window.Capacitor.fromNative(");
            if (payload != null && id.equals(payload.optString("callbackId"))) found.add(payload);
        }
        return found;
    }

    /** Every window event of that name handed to the page, as its data. */
    static List<JSONObject> windowEvents(String name) {
        List<JSONObject> found = new ArrayList<>();
        String prefix = "window.Capacitor.triggerEvent(\"" + name + "\", \"window\", ";
        for (String script : scripts()) {
            JSONObject payload = payload(script, prefix);
            if (payload != null) found.add(payload);
        }
        return found;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock keeping pace, until the value is there; plugin threads and
     * servers answer meanwhile.
     */
    static <T> T await(Supplier<T> value, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            T result = value.get();
            if (result != null) return result;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the app");
            try {
                Thread.sleep(10);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }

    private static JSONObject answer(String id) {
        List<JSONObject> found = answers(id);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private static List<String> scripts() {
        synchronized (RecordingWebView.SCRIPTS) {
            return new ArrayList<>(RecordingWebView.SCRIPTS);
        }
    }

    private static JSONObject payload(String script, String prefix) {
        if (!script.startsWith(prefix) || !script.endsWith(")")) return null;
        try {
            return new JSONObject(script.substring(prefix.length(), script.length() - 1));
        } catch (JSONException notJson) {
            return null;
        }
    }
}
