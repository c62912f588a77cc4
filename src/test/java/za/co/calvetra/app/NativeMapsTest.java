/*
 * Drives the NativeMaps plugin the way the page does, through the AppHost bridge helpers, and
 * checks what each call changes: the map view, the style's sources and layers, the camera, the
 * WebView background and the car state. Each test launches MainActivity and marks its page loaded
 * first, then destroys the activity afterwards. The style and camera helpers read the plugin's
 * private map fields, so most map checks need show to have run first. Before show, calls such as
 * setHazards answer without drawing anything. Car state is read back from GuardRouteAutoState's
 * static methods and fields.
 */
package za.co.calvetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.WindowCompat;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** NativeMaps' map calls, made by the page through the bridge, with the map under the WebView. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeMapsTest {
    /**
     * Points are [lat, lng] pairs, while the map's route source holds them as [lng, lat], so the
     * first point -26.2041, 28.0473 appears there as [28.0473,-26.2041].
     */
    private static final String ROUTE = "{\"coordinates\":[[-26.2041,28.0473],[-26.1952,28.0341],[-26.1800,28.0300]]}";
    private ActivityController<MainActivity> app;

    @Before
    public void launch() {
        // A fresh activity for each test, with its page marked loaded before any bridge call is
        // made.
        app = AppHost.launch();
        AppHost.pageLoaded(app.get());
    }

    @After
    public void close() {
        app.destroy();
    }

    /**
     * Gives the whole answer, with its success flag and error, for tests that expect a refusal;
     * data below is used where a call should succeed and only its data fields are read.
     */
    private JSONObject call(String method, String options) {
        return AppHost.call(app.get(), "NativeMaps", method, options);
    }

    private JSONObject data(String method, String options) {
        return AppHost.data(app.get(), "NativeMaps", method, options);
    }

    private NativeMapsPlugin plugin() {
        // The live plugin object behind the bridge, whose private map fields the helpers below
        // read.
        return (NativeMapsPlugin) app.get().getBridge().getPlugin("NativeMaps").getInstance();
    }

    private Style style() {
        // Null after hide, and a different object once a night style has loaded.
        return AppHost.get(plugin(), "mapLibreStyle");
    }

    private CameraPosition camera() {
        return ((MapLibreMap) AppHost.get(plugin(), "mapLibreMap")).getCameraPosition();
    }

    private String layer(String id) {
        // The layer's text form lists its properties, such as visibility=visible or icon-size=...,
        // which the tests search as plain strings.
        return String.valueOf(style().getLayer(id));
    }

    private void show() {
        // Shows the map at a fixed point and zoom 15.5, for tests that only need a map on screen.
        data("show", "{\"lat\":-26.2041,\"lng\":28.0473,\"zoom\":15.5}");
    }

    @Test
    public void showPutsAMapUnderTheTransparentWebViewAndHideRemovesIt() {
        ViewGroup content = app.get().findViewById(android.R.id.content);
        JSONObject shown = data("show", "{\"lat\":-26.2041,\"lng\":28.0473,\"zoom\":15.5}");
        assertEquals("maplibre", shown.optString("provider"));
        assertTrue(shown.optBoolean("native"));
        // The map is the content view's first child, beneath the WebView, which must have a
        // transparent background (checked below) for the map to be seen through the page.
        View map = content.getChildAt(0);
        assertTrue(map instanceof MapView);
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(Color.TRANSPARENT, shadowOf(app.get().getBridge().getWebView()).getBackgroundColor());
        assertEquals(-26.2041, camera().target.getLatitude(), 1e-9);
        assertEquals(15.5, camera().zoom, 1e-9);

        // Hiding answers provider hidden, takes the MapView out, gives the WebView back a white
        // background and drops the style.
        assertEquals("hidden", data("hide", "{}").optString("provider"));
        assertFalse(content.getChildAt(0) instanceof MapView);
        assertEquals(Color.WHITE, shadowOf(app.get().getBridge().getWebView()).getBackgroundColor());
        assertNull(style());
    }

    @Test
    public void otherProvidersAreRefused() {
        // Only maplibre is served; any other provider gets success false with code
        // UNSUPPORTED_PROVIDER.
        JSONObject answer = call("show", "{\"provider\":\"google\"}");
        assertFalse(answer.optBoolean("success"));
        assertEquals("UNSUPPORTED_PROVIDER", answer.optJSONObject("error").optString("code"));
    }

    @Test
    public void cameraAndLocationMoveTheMapAndTheVehicleAndFeedTheCar() {
        show();
        data("updateCamera", "{\"lat\":-26.1,\"lng\":28.1,\"zoom\":17.0,\"bearing\":90.0}");
        assertEquals(-26.1, camera().target.getLatitude(), 1e-9);
        assertEquals(90.0, camera().bearing, 1e-9);
        // A camera update that lacks lng is refused with INVALID_CAMERA rather than half applied.
        assertEquals("INVALID_CAMERA", call("updateCamera", "{\"lat\":-26.1}").optJSONObject("error").optString("code"));

        // One location update shows the vehicle symbol at [lng, lat], recentres the camera on it
        // and passes the same point to the car state.
        data("updateLocation", "{\"lat\":-26.2,\"lng\":28.04,\"bearing\":10.0,\"speed\":12.5}");
        assertTrue(layer("guard-route-native-vehicle-symbol"), layer("guard-route-native-vehicle-symbol").contains("visibility=visible"));
        assertTrue(String.valueOf(style().getSourceAs("guard-route-native-vehicle")).contains("[28.04,-26.2]"));
        assertEquals(-26.2, camera().target.getLatitude(), 1e-9);
        double[] car = GuardRouteAutoState.currentLatLng();
        assertEquals(-26.2, car[0], 1e-9);
        assertEquals(28.04, car[1], 1e-9);
    }

    @Test
    public void theCustomersRouteIsTrimmedToTheVehicle() {
        show();
        data("setRoute", ROUTE);
        // Halfway along the first leg: the line now starts there and keeps the vertices ahead.
        data("updateLocation", "{\"lat\":-26.19965,\"lng\":28.0407}");
        // The vehicle at (-26.19965, 28.0407) is the mean of the first two points, e.g. (-26.2041
        // + -26.1952) / 2 = -26.19965; it replaces the first vertex, so the line still has three
        // points.
        String route = String.valueOf(style().getSourceAs("guard-route-native-route"));
        assertTrue(route, route.contains("[[28.0407,-26.19965],[28.0341,-26.1952],[28.03,-26.18]]"));
    }

    @Test
    public void navigationIconsSwitchImageAndSize() {
        show();
        float density = app.get().getResources().getDisplayMetrics().density;
        // The default arrow image is 144 px wide and the car image 96 px. icon-size scales each to
        // a fixed width in dp, 34 for the arrow and 38 for the car, so at density 2 the car's size
        // is 38 × 2 / 96 ≈ 0.79.
        assertEquals(144, style().getImage("guard-route-native-vehicle-arrow").getWidth());
        assertEquals("car", data("setNavigationIcon", "{\"key\":\"car\"}").optString("key"));
        assertEquals(96, style().getImage("guard-route-native-vehicle-arrow").getWidth());
        assertTrue(layer("guard-route-native-vehicle-symbol"),
                layer("guard-route-native-vehicle-symbol").contains("icon-size=" + (38f * density / 96f)));
        // An unknown key falls back to arrow, and the answer names the key that was actually
        // applied.
        assertEquals("arrow", data("setNavigationIcon", "{\"key\":\"boat\"}").optString("key"));
        assertTrue(layer("guard-route-native-vehicle-symbol").contains("icon-size=" + (34f * density / 144f)));
    }

    @Test
    public void nightSwitchesTheBarsTheCarAndTheStyleKeepingTheRoute() {
        show();
        data("setRoute", ROUTE);
        Style day = style();
        // A night style URL loads a new Style. The route source and its line layer, coloured
        // #168cff, are added again so the route survives the switch. The status bars leave the
        // light appearance.
        assertEquals("night", data("setNight", "{\"night\":true,\"styleUrl\":\"https://tiles.example/dark.json\"}").optString("provider"));
        assertTrue(GuardRouteAutoState.isNightMode());
        assertFalse(WindowCompat.getInsetsController(app.get().getWindow(), app.get().getWindow().getDecorView())
                .isAppearanceLightStatusBars());
        assertTrue(style() != day);
        assertTrue(String.valueOf(style().getSourceAs("guard-route-native-route")).contains("LineString"));
        assertTrue(layer("guard-route-native-line").contains("#168cff"));

        // Turning night off without a style URL clears night mode and restores the light bar
        // appearance.
        data("setNight", "{\"night\":false}");
        assertFalse(GuardRouteAutoState.isNightMode());
        assertTrue(WindowCompat.getInsetsController(app.get().getWindow(), app.get().getWindow().getDecorView())
                .isAppearanceLightStatusBars());
    }

    @Test
    public void hazardsAreCountedDrawnAndSentToTheCar() {
        String hazards = "{\"items\":[{\"lat\":-26.1,\"lng\":28.0,\"type\":\"pothole\"},{\"lat\":-26.2,\"lng\":28.1},{\"lat\":\"x\"}]}";
        // Before show there is no map, so the answer carries no count and optInt falls back to -1.
        assertEquals(-1, data("setHazards", hazards).optInt("count", -1));
        show();
        // Of the three items, the one with lat "x" and no lng is skipped, so two are counted; the
        // item without a type is still kept, and the car gets the same two points.
        assertEquals(2, data("setHazards", hazards).optInt("count"));
        assertTrue(String.valueOf(style().getSourceAs("guard-route-native-hazards")).contains("pothole"));
        assertEquals(2, ((List<?>) AppHost.get(GuardRouteAutoState.class, "hazardPts")).size());
    }

    @Test
    public void routeIsDrawnAndTheCameraGoesToItsStart() {
        show();
        JSONObject drawn = data("setRoute", ROUTE);
        // Three points make a polyline, and the camera moves to the first point at zoom 16 rather
        // than keeping show's 15.5.
        assertTrue(drawn.optBoolean("nativePolyline"));
        assertEquals(3, drawn.optInt("points"));
        assertTrue(String.valueOf(style().getSourceAs("guard-route-native-route"))
                .contains("[[28.0473,-26.2041],[28.0341,-26.1952],[28.03,-26.18]]"));
        assertEquals(-26.2041, camera().target.getLatitude(), 1e-9);
        assertEquals(16.0, camera().zoom, 1e-9);
        // A single point cannot make a line, so nativePolyline is false.
        assertFalse(data("setRoute", "{\"coordinates\":[[-26.2,28.0]]}").optBoolean("nativePolyline"));
    }

    @Test
    public void carSyncCallsChangeWhatTheCarShows() {
        // These car calls run without show: they write GuardRouteAutoState, which the following
        // asserts read back.
        JSONObject route = data("setCarPlayRoute", "{\"active\":true,\"destinationName\":\"Rosebank Mall\","
                + "\"alertTitle\":\"SOS: Thandi\",\"alertDetail\":\"Armed response\",\"coordinates\":[[-26.2,28.0],[-26.15,28.04]]}");
        assertEquals(2, route.optInt("points"));
        assertTrue(GuardRouteAutoState.isNavigationActive());
        assertEquals("SOS: Thandi", GuardRouteAutoState.currentAlertTitle());
        // An empty title and detail clear the alert.
        data("setCarPlayAlert", "{\"title\":\"\",\"detail\":\"\"}");
        assertFalse(GuardRouteAutoState.hasAlert());
        data("updateCarLocation", "{\"lat\":-26.18,\"lng\":28.02}");
        assertEquals(-26.18, GuardRouteAutoState.currentLatLng()[0], 1e-9);
        // Guidance becomes the car's routing info, whose current step cue is the instruction text.
        data("updateCarPlayGuidance", "{\"instruction\":\"Turn left onto Jan Smuts Ave\",\"street\":\"Jan Smuts Ave\","
                + "\"turn\":\"left\",\"distanceMeters\":120.0,\"remainingMeters\":2400.0,\"etaSeconds\":300.0}");
        assertEquals("Turn left onto Jan Smuts Ave",
                GuardRouteAutoState.routingInfo().getCurrentStep().getCue().toString());
        data("updateCarDrive", "{\"road\":\"Oxford Rd\",\"speedKmh\":48.0,\"limitKmh\":60.0}");
        assertEquals(60.0, (double) AppHost.get(GuardRouteAutoState.class, "postedSpeedKmh"), 1e-9);
        // No device fix is taken in this test, and gpsStatus reports gpsAgeMs as -1.
        assertEquals(-1, data("gpsStatus", "{}").optLong("gpsAgeMs"));
    }

    @Test
    public void offlineRegionsReportProgressUntilComplete() {
        // The listener is registered by a call posted under the tag progress, so every
        // offlineMapProgress event is collected there for AppHost.answers.
        AppHost.post(app.get(), "NativeMaps", "addListener", "{\"eventName\":\"offlineMapProgress\"}", "progress");
        JSONObject started = data("downloadOffline",
                "{\"bounds\":{\"south\":-26.25,\"west\":27.95,\"north\":-26.05,\"east\":28.15},\"minZoom\":10,\"maxZoom\":12}");
        assertTrue(started.optBoolean("started"));
        // Polls for up to 5000 ms until the latest event says complete. A complete event has equal
        // completed and required resources, and more than one event shows that progress came in
        // steps.
        JSONObject last = AppHost.await(() -> {
            List<JSONObject> events = AppHost.answers("progress");
            JSONObject event = events.isEmpty() ? null : events.get(events.size() - 1).optJSONObject("data");
            return event != null && event.optBoolean("complete") ? event : null;
        }, 5_000);
        assertEquals(last.optLong("requiredResources"), last.optLong("completedResources"));
        assertTrue(AppHost.answers("progress").size() > 1);

        // Missing bounds, or bounds with only south given, are refused with INVALID_BOUNDS.
        assertEquals("INVALID_BOUNDS", call("downloadOffline", "{}").optJSONObject("error").optString("code"));
        assertEquals("INVALID_BOUNDS", call("downloadOffline", "{\"bounds\":{\"south\":-26.2}}").optJSONObject("error").optString("code"));
    }
}
