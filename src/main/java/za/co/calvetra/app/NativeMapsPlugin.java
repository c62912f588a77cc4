/*
 * Shows a native MapLibre map behind the app's WebView and feeds location, route, hazard and
 * guidance data into the shared car-screen state. show() inserts the map at the bottom of the
 * activity's content frame and makes the WebView transparent once the style loads. It also
 * installs a touch listener that copies gestures starting outside the overlay's panels to the map,
 * and hide() undoes all of this. Route, hazard and vehicle drawing use GeoJSON sources and layers
 * tied to the current Style, so a style switch drops them and they are rebuilt. Map work is posted
 * to the UI thread, several car-state methods run on the calling thread, and place search runs on
 * its own thread.
 */
package za.co.calvetra.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.MapLibre;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.offline.OfflineManager;
import org.maplibre.android.offline.OfflineRegion;
import org.maplibre.android.offline.OfflineRegionError;
import org.maplibre.android.offline.OfflineRegionStatus;
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;

@CapacitorPlugin(name = "NativeMaps")
public class NativeMapsPlugin extends Plugin {
    /**
     * Fixed ids for the route source and its two line layers; setRoute, setNight and trimRouteTo
     * all find the route through ROUTE_SOURCE_ID, so these must stay in step.
     */
    private static final String ROUTE_SOURCE_ID = "guard-route-native-route";
    private static final String ROUTE_LAYER_ID = "guard-route-native-line";
    private static final String ROUTE_CASING_LAYER_ID = "guard-route-native-casing";
    /**
     * addBelowVehicle uses VEHICLE_LAYER_ID as the anchor that keeps route and hazard layers
     * beneath the vehicle symbol, and setNavigationIcon replaces the bitmap stored under
     * VEHICLE_IMAGE_ID.
     */
    private static final String VEHICLE_SOURCE_ID = "guard-route-native-vehicle";
    private static final String VEHICLE_LAYER_ID = "guard-route-native-vehicle-symbol";
    private static final String VEHICLE_IMAGE_ID = "guard-route-native-vehicle-arrow";

    /**
     * Activity content frame the map is added to; set by show and used by hideActiveMap to remove
     * the view and restore padding.
     */
    private FrameLayout host;
    /**
     * Whichever map view is currently attached to host; hideActiveMap removes this one.
     */
    private View activeMap;
    /**
     * True while the host's original padding is held in the four fields below; hideActiveMap
     * restores it and clears the flag, and show then saves it again.
     */
    private boolean hostPaddingSaved;
    private int hostPaddingLeft;
    private int hostPaddingTop;
    private int hostPaddingRight;
    private int hostPaddingBottom;
    /**
     * WebView whose background was made transparent and whose touch listener was replaced; kept so
     * hideActiveMap can undo both.
     */
    private WebView transparentWebView;
    private Drawable webViewBackground;
    /**
     * Decided on ACTION_DOWN and held for the whole gesture, so move and up events follow the
     * choice made when the finger first landed.
     */
    private boolean forwardingNativeMapTouch;
    /**
     * Hands a copy of each event of a gesture that began over open map to the MapLibre view. The
     * listener always returns false, so the WebView still processes every touch itself and the map
     * only receives duplicates. While the map is missing or not VISIBLE (it stays INVISIBLE until
     * its style loads), nothing is forwarded and the flag resets.
     */
    private void installNativeMapTouchBridge(WebView webView) {
        if (webView == null) return;
        webView.setOnTouchListener((view, event) -> {
            if (mapLibreView == null || mapLibreView.getVisibility() != View.VISIBLE) {
                forwardingNativeMapTouch = false;
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                forwardingNativeMapTouch = startsOnNativeMap(view, event);
            }
            if (!forwardingNativeMapTouch) return false;

            // The map gets its own copy, recycled in finally even if dispatch throws, so the
            // original event handed back to the WebView is left untouched.
            MotionEvent nativeEvent = MotionEvent.obtain(event);
            try {
                mapLibreView.dispatchTouchEvent(nativeEvent);
            } finally {
                nativeEvent.recycle();
                // UP or CANCEL ends the gesture, so the next touch is judged afresh on its own
                // ACTION_DOWN.
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    forwardingNativeMapTouch = false;
                }
            }
            return false;
        });
    }

    // Touches that start on the web overlay's buttons, search bar or panels stay with the WebView.
    private boolean startsOnNativeMap(View view, MotionEvent event) {
        // Zones are given in dp and scaled by density. At density 2 on a 720x1440 portrait view,
        // buttonZone is 264 px and panelMaxHeight 500 px, and the search strip covers y <= 236.
        // The bottom sheet is min(780, 662.4) = 662.4 px tall, so it starts at y = 777.6. A touch
        // at (360, 600) misses every zone and goes to the map; one at (100, 300) falls in the
        // top-left button zone and stays with the WebView.
        float x = event.getX();
        float y = event.getY();
        float width = view.getWidth();
        float height = view.getHeight();
        // A view not yet laid out has zero size, and its touches are never forwarded.
        if (width <= 0 || height <= 0) return false;

        float density = view.getResources().getDisplayMetrics().density;
        float buttonZone = 132f * density;
        float panelMaxHeight = 250f * density;
        boolean topButton = x <= buttonZone && y <= panelMaxHeight;
        boolean topRight = x >= width - buttonZone && y <= panelMaxHeight;
        boolean topSearch = y <= 118f * density && x > buttonZone && x < width - buttonZone;
        // A square view counts as portrait, so it gets the bottom sheet zone and no side sheet.
        boolean portrait = height >= width;
        // The sheet is capped at 390 dp but never more than 46% of the height; the landscape side
        // sheet below uses 42% of the width instead.
        float bottomSheetHeight = Math.min(390f * density, height * 0.46f);
        boolean bottomSheet = portrait && y >= height - bottomSheetHeight;
        float sideSheetWidth = Math.min(390f * density, width * 0.42f);
        boolean sideSheet = !portrait && x >= width - sideSheetWidth;
        return !topButton && !topRight && !topSearch && !bottomSheet && !sideSheet;
    }

    /**
     * Last region started by downloadOffline; each new download replaces it.
     */
    private OfflineRegion offlineRegion;
    /**
     * show sets the view at once, mapLibreMap when getMapAsync returns and mapLibreStyle when the
     * style finishes loading; drawing code checks mapLibreStyle because it is the last to become
     * non-null.
     */
    private org.maplibre.android.maps.MapView mapLibreView;
    /**
     * The branches that use these Google handles run only while googleMap is non-null, and
     * hideActiveMap clears them.
     */
    private GoogleMap googleMap;
    private MapView googleMapView;
    private MapLibreMap mapLibreMap;
    private Style mapLibreStyle;
    /**
     * Style URL now loaded or loading; setNight compares against it to skip reloading the same
     * style.
     */
    private String currentStyleUrl;
    /**
     * Cached handles into the current Style. setNight and hideActiveMap null them, and
     * ensureMapLibreVehicle or setHazards rebuild them on the next use.
     */
    private GeoJsonSource mapLibreVehicleSource;
    private GeoJsonSource mapLibreHazardSource;
    private CircleLayer mapLibreHazardLayer;
    private SymbolLayer mapLibreVehicleLayer;
    /**
     * One of arrow, blue, car or suv; setNavigationIcon maps anything else to arrow.
     */
    private String navigationIcon = "arrow";
    private Polyline googleRoute;
    /**
     * Full selected route in lng/lat order, kept untrimmed so setNight can redraw it and
     * trimRouteTo always cuts from the original vertices.
     */
    private List<Point> lastRoute;
    /**
     * Segment index of the last snap, the centre of trimRouteTo's forward search window.
     */
    private int routeSnapIndex = 0;
    /**
     * Segment and snapped coordinates of the line now drawn; -1 and NaN mean the full route is on
     * screen, so the next trim always runs.
     */
    private int trimmedIndex = -1;
    private double trimmedLat = Double.NaN;
    private double trimmedLng = Double.NaN;
    /**
     * Uptime of the last trim, used for the one-second throttle.
     */
    private long lastTrimMs = 0;
    /**
     * Signature of the last route sent to setRoute; empty means none, so the first route always
     * counts as changed.
     */
    private String lastRouteSig = "";

    // Place search and saved places / recents.
    @PluginMethod
    public void searchPlaces(PluginCall call) {
        // Queries shorter than two characters after trimming resolve an empty items list without
        // searching.
        String query = call.getString("query", "").trim();
        Double lat = call.getDouble("lat");
        Double lng = call.getDouble("lng");
        if (query.length() < 2) {
            JSObject empty = new JSObject();
            empty.put("items", new JSArray());
            call.resolve(empty);
            return;
        }
        // The search runs off the calling thread, and the call is resolved or rejected from that
        // worker thread.
        new Thread(() -> {
            try {
                // The bias point is passed only when both lat and lng were supplied, otherwise
                // null.
                List<PlacesSearch.Result> results = PlacesSearch.search(getContext(), query,
                        (lat != null && lng != null) ? new double[]{lat, lng} : null);
                JSArray items = new JSArray();
                for (PlacesSearch.Result r : results) {
                    JSObject o = new JSObject();
                    o.put("name", r.name);
                    o.put("address", r.address);
                    o.put("category", r.category);
                    o.put("lat", r.lat);
                    o.put("lng", r.lng);
                    items.put(o);
                }
                JSObject out = new JSObject();
                out.put("items", items);
                call.resolve(out);
            } catch (Exception e) {
                call.reject("Search failed: " + e.getMessage());
            }
        }, "GuardRoutePlacesSearch").start();
    }

    @PluginMethod
    public void placesAction(PluginCall call) {
        try {
            // Every op, including the default state and unknown names, ends by resolving the full
            // saved-places JSON, so the caller gets the updated lists in one round trip.
            String op = call.getString("op", "state");
            int index = call.getInt("index", -1);
            String name = call.getString("name", "");
            String address = call.getString("address", "");
            Double lat = call.getDouble("lat");
            Double lng = call.getDouble("lng");
            // Missing coordinates are passed as NaN rather than null, since the store methods take
            // primitive doubles.
            double dlat = lat == null ? Double.NaN : lat;
            double dlng = lng == null ? Double.NaN : lng;
            if ("recordRecent".equals(op)) {
                PlaceStore.addRecent(getContext(), name, address, dlat, dlng);
            } else if ("saveSlot".equals(op)) {
                // saveSlot receives null for an empty name; renameSlot below passes the name
                // through as given.
                PlaceStore.saveSlot(getContext(), index, name.isEmpty() ? null : name, address, dlat, dlng);
            } else if ("renameSlot".equals(op)) {
                PlaceStore.renameSlot(getContext(), index, name);
            } else if ("clearSlot".equals(op)) {
                PlaceStore.clearSlot(getContext(), index);
            } else if ("clearRecents".equals(op)) {
                PlaceStore.clearRecents(getContext());
            }
            call.resolve(new JSObject(PlaceStore.toJson(getContext()).toString()));
        } catch (Exception e) {
            call.reject("Places failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void capabilities(PluginCall call) {
        // Fixed answers: only the MapLibre online and offline renderers are reported, and no
        // website token is needed.
        JSObject result = new JSObject();
        result.put("mapKit", false);
        result.put("googleMaps", false);
        result.put("mapLibre", true);
        result.put("offlineMapLibre", true);
        result.put("hereMaps", false);
        result.put("tomTom", false);
        result.put("websiteTokenRequired", false);
        call.resolve(result);
    }

    /**
     * Converts padTop from dp to pixels, so 100 at density 2.5 gives 250 px. Missing, negative or
     * above-4000 values give 0.
     */
    private double padTopPx(PluginCall call) {
        // The customer app never offsets the map camera.
        if (isCustomerApp()) return 0;
        Double value = call.getDouble("padTop");
        if (value == null || value < 0 || value > 4000) return 0;
        return value * getContext().getResources().getDisplayMetrics().density;
    }

    @PluginMethod
    public void show(PluginCall call) {
        // Only maplibre and offline are accepted, case-insensitively. Both load the same style;
        // the name only changes the provider reported back.
        String provider = call.getString("provider", "maplibre").toLowerCase();
        if (!provider.equals("maplibre") && !provider.equals("offline")) {
            call.reject("Guard Route Android uses the fixed MapLibre native renderer.", "UNSUPPORTED_PROVIDER");
            return;
        }

        getActivity().runOnUiThread(() -> {
            // Any earlier map is torn down first, so repeated show calls don't stack views or
            // leave lifecycles running.
            hideActiveMap();
            host = getActivity().findViewById(android.R.id.content);
            if (host == null) {
                call.reject("The Android map host is unavailable.", "MAP_HOST_UNAVAILABLE");
                return;
            }
            // hideActiveMap has just restored and unflagged the padding, so this saves the host's
            // real padding. The padding is then zeroed so the map fills the frame edge to edge.
            if (!hostPaddingSaved) {
                hostPaddingLeft = host.getPaddingLeft();
                hostPaddingTop = host.getPaddingTop();
                hostPaddingRight = host.getPaddingRight();
                hostPaddingBottom = host.getPaddingBottom();
                hostPaddingSaved = true;
            }
            host.setPadding(0, 0, 0, 0);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            params.leftMargin = 0;
            params.topMargin = 0;
            // A missing styleUrl falls back to a fixed public style URL; it is recorded before
            // loading so setNight can compare against it.
            String url = call.getString("styleUrl", "https://tiles.openfreemap.org/styles/liberty");
            currentStyleUrl = url;
            // MapLibre must be initialised with a context before its first MapView is constructed.
            MapLibre.getInstance(getContext());
            mapLibreView = new org.maplibre.android.maps.MapView(getContext());
            // The view stays INVISIBLE until the style loads, and the touch bridge forwards
            // nothing while it isn't VISIBLE.
            mapLibreView.setVisibility(View.INVISIBLE);
            // The view is not driven by the activity's lifecycle here, so it is started by hand
            // and torn down by hand in hideActiveMap.
            mapLibreView.onCreate(null);
            mapLibreView.onStart();
            mapLibreView.onResume();
            activeMap = mapLibreView;
            WebView webView = getBridge().getWebView();
            if (webView != null) {
                transparentWebView = webView;
                // Remember the WebView background so it can be restored when the
                // map is hidden; the touch bridge forwards map gestures below it.
                webViewBackground = webView.getBackground();
                installNativeMapTouchBridge(webView);
            }
            // Index 0 puts the map beneath every other child of the content frame, including the
            // WebView, which is why the WebView is made transparent later.
            host.addView(mapLibreView, 0, params);
            mapLibreView.getMapAsync(map -> {
                mapLibreMap = map;
                // Everything below waits for the style callback, so the call resolves only once
                // the map can draw.
                map.setStyle(new Style.Builder().fromUri(url), style -> {
                    mapLibreStyle = style;
                    Double lat = call.getDouble("lat");
                    Double lng = call.getDouble("lng");
                    // hasPosition records whether the caller gave a position. Without one, the
                    // cached last fix is used, or a fixed fallback point when none exists, and
                    // zoom is forced to 15 whatever zoom was sent.
                    boolean hasPosition = lat != null && lng != null;
                    if (lat == null || lng == null) {
                        // Default to the last known position.
                        double[] cached = GuardRouteAutoState.currentLatLng();
                        lat = cached != null ? cached[0] : -26.2041;
                        lng = cached != null ? cached[1] : 28.0473;
                    }
                    // Defaults are zoom 16 when a position was given, tilt 55, bearing 0, and top
                    // padding from padTop.
                    map.setCameraPosition(new CameraPosition.Builder()
                            .target(new LatLng(lat, lng))
                            .zoom(hasPosition ? (call.getDouble("zoom") == null ? 16 : call.getDouble("zoom")) : 15.0)
                            .tilt(call.getDouble("pitch") == null ? 55 : call.getDouble("pitch"))
                            .bearing(call.getDouble("bearing") == null ? 0 : call.getDouble("bearing"))
                            .padding(0, padTopPx(call), 0, 0)
                            .build());
                    // Creates the hidden vehicle symbol now so later routes and hazards can be
                    // placed below it.
                    ensureMapLibreVehicle();
                    // The WebView goes transparent only after the style is ready, so no blank map
                    // shows through before then.
                    if (transparentWebView != null) {
                        transparentWebView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    mapLibreView.setVisibility(View.VISIBLE);
                    call.resolve(result(provider.equals("offline") ? "offline" : "maplibre"));
                });
            });
        });
    }

    @PluginMethod
    public void updateCamera(PluginCall call) {
        Double lat = call.getDouble("lat");
        Double lng = call.getDouble("lng");
        if (lat == null || lng == null) {
            call.reject("A latitude and longitude are required.", "INVALID_CAMERA");
            return;
        }

        // Bearing 0 and zoom 16 are the defaults; they are read before posting, so the UI runnable
        // only uses captured values.
        double bearing = call.getDouble("bearing") == null ? 0 : call.getDouble("bearing");
        double zoom = call.getDouble("zoom") == null ? 16 : call.getDouble("zoom");
        getActivity().runOnUiThread(() -> {
            // The Google branch animates with a fixed 55 degree tilt and ignores pitch. The
            // MapLibre branch jumps at once and also moves and rotates the vehicle icon.
            if (googleMap != null) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new com.google.android.gms.maps.model.CameraPosition(
                        new com.google.android.gms.maps.model.LatLng(lat, lng),
                        (float) zoom, 55f, (float) bearing)));
            } else if (mapLibreMap != null) {
                mapLibreMap.moveCamera(org.maplibre.android.camera.CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(new LatLng(lat, lng))
                        .zoom(zoom)
                        .tilt(call.getDouble("pitch") == null ? 55 : call.getDouble("pitch"))
                        .bearing(bearing)
                        .padding(0, padTopPx(call), 0, 0)
                        .build()));
                updateMapLibreVehicle(lat, lng, bearing);
            }
            // The call resolves even when no map exists, in which case the camera update has no
            // effect.
            call.resolve();
        });
    }

    @PluginMethod
    public void updateLocation(PluginCall call) {
        Double lat = call.getDouble("lat");
        Double lng = call.getDouble("lng");
        if (lat == null || lng == null) {
            call.reject("A latitude and longitude are required.", "INVALID_LOCATION");
            return;
        }

        double bearing = call.getDouble("bearing") == null ? 0 : call.getDouble("bearing");
        double zoom = call.getDouble("zoom") == null ? 16 : call.getDouble("zoom");
        double pitch = call.getDouble("pitch") == null ? 55 : call.getDouble("pitch");
        getActivity().runOnUiThread(() -> {
            // Feed the phone's GPS fix into the shared state used by the car screen.
            GuardRouteAutoState.initialize(getContext());
            // A missing course becomes NaN and a missing speed -1 before they go to the shared
            // state; the phone fix is stored even when no map is showing.
            Double course = call.getDouble("course");
            Double speed = call.getDouble("speed");
            GuardRouteAutoState.updateLocationFromPhone(lat, lng,
                    course == null ? Double.NaN : course,
                    speed == null ? -1 : speed);

            if (mapLibreMap != null) {
                // follow defaults to true. With false the camera stays put, but the vehicle icon
                // still moves.
                Boolean follow = call.getBoolean("follow", true);
                if (follow == null || follow) {
                    // Move the camera immediately to follow the vehicle.
                    mapLibreMap.moveCamera(org.maplibre.android.camera.CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                            .target(new LatLng(lat, lng))
                            .zoom(zoom).tilt(pitch).bearing(bearing)
                            .padding(0, padTopPx(call), 0, 0)
                            .build()));
                }
                updateMapLibreVehicle(lat, lng, bearing);
                // Only the customer app trims the route line behind the vehicle.
                if (isCustomerApp()) trimRouteTo(lat, lng);
            } else if (googleMap != null) {
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new com.google.android.gms.maps.model.CameraPosition(
                        new com.google.android.gms.maps.model.LatLng(lat, lng), (float) zoom, (float) pitch, (float) bearing)));
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void setNavigationIcon(PluginCall call) {
        // The key is lowercased before checking, so SUV works; unknown keys become arrow and are
        // reported back as arrow.
        String key = call.getString("key", "arrow").toLowerCase();
        if (!key.equals("arrow") && !key.equals("blue") && !key.equals("car") && !key.equals("suv")) key = "arrow";
        // Stored before the UI post, so ensureMapLibreVehicle, which reads this field, draws the
        // new choice.
        navigationIcon = key;
        getActivity().runOnUiThread(() -> {
            if (mapLibreStyle != null) {
                // ensureMapLibreVehicle adds the image only when none exists. Removing it first
                // forces the chosen icon to be drawn again; the existing layer takes its size.
                try { mapLibreStyle.removeImage(VEHICLE_IMAGE_ID); } catch (Exception ignored) {}
                ensureMapLibreVehicle();
                // The size is reset because the asset and the drawn icons have different pixel
                // sizes.
                if (mapLibreVehicleLayer != null) mapLibreVehicleLayer.setProperties(PropertyFactory.iconSize(vehicleIconSize()));
            }
            JSObject result = new JSObject();
            result.put("key", navigationIcon);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void gpsStatus(PluginCall call) {
        // Age of the last GPS fix in milliseconds.
        GuardRouteAutoState.initialize(getContext());
        JSObject result = new JSObject();
        result.put("gpsAgeMs", GuardRouteAutoState.gpsAgeMs());
        call.resolve(result);
    }

    @PluginMethod
    public void setNight(PluginCall call) {
        // A missing night flag is treated as false.
        boolean isNight = Boolean.TRUE.equals(call.getBoolean("night", false));
        String style = call.getString("styleUrl", null);

        // Keep the app-wide theme and the Android Auto theme in lock-step.
        GuardRouteAutoState.setNightMode(isNight);
        getActivity().runOnUiThread(() -> {
            // A failure applying the system theme is swallowed so the map style can still switch.
            try { MainActivity.applySystemTheme(getActivity(), isNight); } catch (RuntimeException ignored) {}

            // Only change the tile style when the URL differs from the current one.
            if (mapLibreMap == null || style == null || style.isEmpty()) {
                // Every path resolves with the night result, including no map, no URL, the same
                // URL and a failed style load.
                call.resolve(result("night"));
                return;
            }
            if (style.equals(currentStyleUrl)) {
                call.resolve(result("night"));
                return;
            }
            // Recorded before the load finishes, so a repeat call with the same URL during loading
            // is skipped.
            currentStyleUrl = style;
            try {
                mapLibreMap.setStyle(new Style.Builder().fromUri(style), loadedStyle -> {
                    mapLibreStyle = loadedStyle;
                    // The style switch wipes every map layer. Drop the cached handles
                    // so the vehicle source/layer are recreated.
                    mapLibreVehicleSource = null;
                    mapLibreVehicleLayer = null;
                    mapLibreHazardSource = null;
                    mapLibreHazardLayer = null;
                    // The vehicle is rebuilt before the route so addBelowVehicle can slot the
                    // route under it. Hazards are not redrawn here; the next setHazards call finds
                    // its handle null and recreates the source and layer.
                    ensureMapLibreVehicle();
                    try {
                        // Re-add the active route line: a style switch also wipes every
                        // route layer, but lastRoute still holds the selected route.
                        if (lastRoute != null && lastRoute.size() >= 2) {
                            // The route is redrawn from the untrimmed lastRoute, with the same
                            // white casing under the blue line that setRoute uses.
                            loadedStyle.addSource(new GeoJsonSource(ROUTE_SOURCE_ID,
                                    Feature.fromGeometry(LineString.fromLngLats(lastRoute))));
                            addBelowVehicle(loadedStyle, new LineLayer(ROUTE_CASING_LAYER_ID, ROUTE_SOURCE_ID).withProperties(
                                    PropertyFactory.lineColor("#ffffff"), PropertyFactory.lineWidth(13f),
                                    PropertyFactory.lineOpacity(0.95f)));
                            addBelowVehicle(loadedStyle, new LineLayer(ROUTE_LAYER_ID, ROUTE_SOURCE_ID).withProperties(
                                    PropertyFactory.lineColor("#168cff"), PropertyFactory.lineWidth(8f),
                                    PropertyFactory.lineOpacity(1f)));
                            // The line is whole again, so the next position trims it afresh.
                            trimmedIndex = -1; trimmedLat = Double.NaN; trimmedLng = Double.NaN;
                        }
                    } catch (Exception ignored) {}
                    // Reached whether or not the route redraw succeeded.
                    call.resolve(result("night"));
                });
            } catch (Exception styleError) {
                // If setStyle throws, the call still resolves, and currentStyleUrl keeps the new
                // URL.
                call.resolve(result("night"));
            }
        });
    }

    @PluginMethod
    public void setHazards(PluginCall call) {
        JSArray items = call.getArray("items");
        try {
            // Hazards go to the Android Auto state first; the MapLibre work follows
            // on the UI thread.
            List<double[]> hazards = new ArrayList<>();
            // Items without a finite lat and lng are skipped in both passes, so the car state and
            // the map hold the same hazards.
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    double lat = item.optDouble("lat", Double.NaN);
                    double lng = item.optDouble("lng", Double.NaN);
                    if (Double.isFinite(lat) && Double.isFinite(lng)) hazards.add(new double[]{lat, lng});
                }
            }
            GuardRouteAutoState.initialize(getContext());
            GuardRouteAutoState.setHazards(hazards);
        } catch (Exception ignored) {}
        // The map pass runs even if the car-state pass failed; with no loaded style, the call
        // resolves without drawing.
        getActivity().runOnUiThread(() -> {
            if (mapLibreStyle == null) { call.resolve(result("hazards")); return; }
            try {
                List<Feature> features = new ArrayList<>();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        double lat = item.optDouble("lat", Double.NaN);
                        double lng = item.optDouble("lng", Double.NaN);
                        if (!Double.isFinite(lat) || !Double.isFinite(lng)) continue;
                        Feature feature = Feature.fromGeometry(Point.fromLngLat(lng, lat));
                        // Each point keeps its type, or hazard when none is given.
                        feature.addStringProperty("type", item.optString("type", "hazard"));
                        features.add(feature);
                    }
                }
                FeatureCollection collection = FeatureCollection.fromFeatures(features);
                // The first call creates the source and a red circle layer below the vehicle;
                // later calls only swap the data. An empty list sets an empty collection, which
                // removes the markers.
                if (mapLibreHazardSource == null) {
                    mapLibreHazardSource = new GeoJsonSource("guard-route-native-hazards", collection);
                    mapLibreStyle.addSource(mapLibreHazardSource);
                    mapLibreHazardLayer = new CircleLayer("guard-route-native-hazards-layer", "guard-route-native-hazards")
                            .withProperties(
                                    PropertyFactory.circleRadius(7f),
                                    PropertyFactory.circleColor(Color.rgb(220, 38, 38)),
                                    PropertyFactory.circleStrokeColor(Color.WHITE),
                                    PropertyFactory.circleStrokeWidth(2f),
                                    PropertyFactory.circleOpacity(0.94f)
                            );
                    addBelowVehicle(mapLibreStyle, mapLibreHazardLayer);
                } else {
                    mapLibreHazardSource.setGeoJson(collection);
                }
                JSObject result = new JSObject();
                // count is the number of valid points drawn, which can be less than the number of
                // items sent.
                result.put("count", features.size());
                call.resolve(result);
            } catch (Exception error) {
                call.reject(error.getMessage(), "HAZARDS_FAILED", error);
            }
        });
    }

    @PluginMethod
    public void hide(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            hideActiveMap();
            call.resolve(result("hidden"));
        });
    }

    @PluginMethod
    public void setRoute(PluginCall call) {
        // Coordinates arrive as [lat, lng] pairs, and GeoJSON points need lng first, hence the
        // swap below.
        List<com.google.android.gms.maps.model.LatLng> googleRouteCoordinates = parseGoogleCoordinates(call.getArray("coordinates"));
        List<Point> points = new ArrayList<>();
        for (com.google.android.gms.maps.model.LatLng coordinate : googleRouteCoordinates) {
            points.add(Point.fromLngLat(coordinate.longitude, coordinate.latitude));
        }

        getActivity().runOnUiThread(() -> {
            // With fewer than two valid points nothing is drawn, and any existing line stays in
            // place.
            if (googleMap != null && googleRouteCoordinates.size() >= 2) {
                if (googleRoute != null) googleRoute.remove();
                PolylineOptions options = new PolylineOptions()
                        .addAll(googleRouteCoordinates)
                        .color(Color.rgb(22, 140, 255))
                        .width(9f)
                        .geodesic(false);
                googleRoute = googleMap.addPolyline(options);
                // The Google camera fits the whole route with 90 px of padding.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds(googleRouteCoordinates), 90));
            } else if (mapLibreStyle != null && points.size() >= 2) {
                // Remember the route so the active progress can trim it for the customer.
                lastRoute = points; routeSnapIndex = 0; trimmedIndex = -1; trimmedLat = Double.NaN; trimmedLng = Double.NaN;
                // The new route starts untrimmed, and its snap search begins at the first segment.
                // The full line is written whether or not the source already exists.
                Feature feature = Feature.fromGeometry(LineString.fromLngLats(points));
                GeoJsonSource source = mapLibreStyle.getSourceAs(ROUTE_SOURCE_ID);
                // The source and layers are created once per style; later routes only replace the
                // data. The casing is added first and the blue line after, both directly below the
                // vehicle, so the line ends up above its casing.
                if (source == null) {
                    source = new GeoJsonSource(ROUTE_SOURCE_ID, feature);
                    mapLibreStyle.addSource(source);
                    addBelowVehicle(mapLibreStyle, new LineLayer(ROUTE_CASING_LAYER_ID, ROUTE_SOURCE_ID)
                            .withProperties(PropertyFactory.lineColor("#ffffff"), PropertyFactory.lineWidth(13f), PropertyFactory.lineOpacity(0.95f)));
                    addBelowVehicle(mapLibreStyle, new LineLayer(ROUTE_LAYER_ID, ROUTE_SOURCE_ID)
                            .withProperties(PropertyFactory.lineColor("#168cff"), PropertyFactory.lineWidth(8f), PropertyFactory.lineOpacity(1f)));
                } else {
                    source.setGeoJson(feature);
                }
                // Makes sure the vehicle exists and stays above the route layers.
                ensureMapLibreVehicle();
                // Only move the camera when the selected route actually changed
                // (unless the caller asks to keep the camera), so repeated sends of
                // the same route don't snap a panned/zoomed map back.
                String sig = points.size() + ":" + points.get(0).latitude() + ":"
                        + points.get(points.size() - 1).longitude();
                // The signature joins point count, first latitude and last longitude; 120 points
                // from -26.1 to 28.05 give "120:-26.1:28.05". A new route that matches on all
                // three counts as unchanged.
                boolean changed = !sig.equals(lastRouteSig);
                lastRouteSig = sig;
                // A map zoomed out below ~9 is always recentred on the route start.
                boolean zoomedOut = mapLibreMap != null && mapLibreMap.getCameraPosition().zoom < 9.0;
                // The camera moves when the route changed and keepCamera is not true, or whenever
                // the map is zoomed out below 9. It jumps to zoom 16 on the first point.
                if (mapLibreMap != null && ((changed && !Boolean.TRUE.equals(call.getBoolean("keepCamera", false))) || zoomedOut)) {
                    Point first = points.get(0);
                    mapLibreMap.moveCamera(org.maplibre.android.camera.CameraUpdateFactory.newLatLngZoom(
                            new LatLng(first.latitude(), first.longitude()), 16.0));
                }
            }
            JSObject result = new JSObject();
            // points counts valid coordinates; nativePolyline is true when at least two exist and
            // a map was there to draw them.
            result.put("points", googleRouteCoordinates.size());
            result.put("nativePolyline", googleRouteCoordinates.size() >= 2 && (googleMap != null || mapLibreStyle != null));
            call.resolve(result);
        });
    }

    @PluginMethod
    public void setCarPlayRoute(PluginCall call) {
        // Runs on the calling thread and touches no map; it only hands the route and alert to the
        // shared car state.
        List<com.google.android.gms.maps.model.LatLng> coordinates =
                parseGoogleCoordinates(call.getArray("coordinates"));
        List<double[]> route = new ArrayList<>();
        for (com.google.android.gms.maps.model.LatLng coordinate : coordinates) {
            route.add(new double[]{coordinate.latitude, coordinate.longitude});
        }
        boolean active = Boolean.TRUE.equals(call.getBoolean("active", false));
        String destinationName = call.getString("destinationName", "Selected destination");
        String alertTitle = call.getString("alertTitle", "");
        String alertDetail = call.getString("alertDetail", "");
        boolean canCallResponder = Boolean.TRUE.equals(call.getBoolean("canCallResponder", false));
        String responderPhone = call.getString("responderPhone", "");
        GuardRouteAutoState.initialize(getContext());
        // The alert fields are sent on every call, as empty strings when absent, before the route.
        GuardRouteAutoState.setAlert(alertTitle, alertDetail, canCallResponder, responderPhone);
        GuardRouteAutoState.setRoute(route, active, destinationName);
        Log.i("GuardRouteAuto", "NativeMaps setCarPlayRoute points=" + route.size() + " active=" + active);
        JSObject result = new JSObject();
        result.put("points", route.size());
        result.put("active", active);
        call.resolve(result);
    }

    @PluginMethod
    public void setCarPlayAlert(PluginCall call) {
        // Missing fields become empty strings, and canCallResponder becomes false.
        GuardRouteAutoState.initialize(getContext());
        GuardRouteAutoState.setAlert(
                call.getString("title", ""),
                call.getString("detail", ""),
                Boolean.TRUE.equals(call.getBoolean("canCallResponder", false)),
                call.getString("responderPhone", "")
        );
        call.resolve(result("alert"));
    }

    @PluginMethod
    public void updateCarLocation(PluginCall call) {
        // The same state update as updateLocation, but with no map or UI-thread work.
        Double lat = call.getDouble("lat");
        Double lng = call.getDouble("lng");
        if (lat == null || lng == null) {
            call.reject("A latitude and longitude are required.", "INVALID_LOCATION");
            return;
        }
        Double course = call.getDouble("course");
        Double speed = call.getDouble("speed");
        GuardRouteAutoState.initialize(getContext());
        GuardRouteAutoState.updateLocationFromPhone(
                lat, lng,
                course == null ? Double.NaN : course,
                speed == null ? -1 : speed);
        call.resolve();
    }

    // Live drive info for the Android Auto screen.
    @PluginMethod
    public void updateCarDrive(PluginCall call) {
        // Absent values use fixed markers: speed 0, limit -1, hazard count 0, hazard distance -1,
        // and empty road and label.
        Double speedKmh = call.getDouble("speedKmh");
        Double limitKmh = call.getDouble("limitKmh");
        Integer nearbyHazards = call.getInt("hazardCount");
        Double hazardMeters = call.getDouble("hazardMeters");
        GuardRouteAutoState.initialize(getContext());
        GuardRouteAutoState.setDriveInfo(
                call.getString("road", ""),
                speedKmh == null ? 0 : speedKmh,
                limitKmh == null ? -1 : limitKmh,
                nearbyHazards == null ? 0 : nearbyHazards,
                hazardMeters == null ? -1 : hazardMeters,
                call.getString("hazardLabel", ""));
        call.resolve();
    }

    @PluginMethod
    public void updateCarPlayGuidance(PluginCall call) {
        // Unlike updateCarDrive, the limit here is read from postedSpeedKmh.
        Double speedKmh = call.getDouble("speedKmh");
        Double limitKmh = call.getDouble("postedSpeedKmh");
        Integer hazardCount = call.getInt("hazardCount");
        Double hazardDistance = call.getDouble("hazardMeters");
        GuardRouteAutoState.setHazardSummary(
                hazardCount == null ? 0 : hazardCount,
                hazardDistance == null ? -1 : hazardDistance,
                call.getString("hazardLabel", ""));
        GuardRouteAutoState.setThen(
                call.getString("thenText", ""),
                call.getString("thenTurn", "straight"));
        // remainingMeters falls back to distanceMeters, and both fall back to 0; etaSeconds
        // defaults to 0.
        GuardRouteAutoState.updateGuidance(
                call.getString("instruction", "Continue on your route"),
                call.getString("street", "Road"),
                call.getString("turn", "straight"),
                call.getDouble("distanceMeters", 0.0),
                call.getDouble("remainingMeters", call.getDouble("distanceMeters", 0.0)),
                call.getDouble("etaSeconds", 0.0),
                speedKmh == null ? 0 : speedKmh,
                limitKmh == null ? -1 : limitKmh);
        call.resolve();
    }

    @PluginMethod
    public void downloadOffline(PluginCall call) {
        // The default style matches the one show loads by default.
        String styleUrl = call.getString("styleUrl", "https://tiles.openfreemap.org/styles/liberty");
        JSObject bounds = call.getObject("bounds");
        if (bounds == null) {
            call.reject("Offline map bounds are required.", "INVALID_BOUNDS");
            return;
        }

        // A missing bound key throws from getDouble and is rejected as INVALID_BOUNDS, as is any
        // other exception in this block.
        try {
            double south = bounds.getDouble("south");
            double west = bounds.getDouble("west");
            double north = bounds.getDouble("north");
            double east = bounds.getDouble("east");
            // The zoom range defaults to 10 through 16.
            double minZoom = call.getDouble("minZoom") == null ? 10 : call.getDouble("minZoom");
            double maxZoom = call.getDouble("maxZoom") == null ? 16 : call.getDouble("maxZoom");
            // The box is built from its north-west and south-east corners.
            LatLngBounds latLngBounds = new LatLngBounds.Builder()
                    .include(new LatLng(north, west))
                    .include(new LatLng(south, east))
                    .build();
            // The pixel ratio is the screen density, so tiles are fetched for the device's
            // resolution.
            OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                    styleUrl,
                    latLngBounds,
                    minZoom,
                    maxZoom,
                    getContext().getResources().getDisplayMetrics().density
            );
            // The metadata is a label carrying the creation time in milliseconds.
            OfflineManager.getInstance(getContext()).createOfflineRegion(
                    definition,
                    ("guard-route:" + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8),
                    new OfflineManager.CreateOfflineRegionCallback() {
                        // The call resolves as soon as the region exists and downloading starts;
                        // progress and errors arrive later as listener events.
                        @Override public void onCreate(OfflineRegion region) {
                            offlineRegion = region;
                            // The observer is attached before the download is set active, so
                            // status changes are reported from the start.
                            region.setObserver(new OfflineRegion.OfflineRegionObserver() {
                                @Override public void onStatusChanged(OfflineRegionStatus status) {
                                    JSObject event = new JSObject();
                                    event.put("regionId", region.getId());
                                    event.put("complete", status.isComplete());
                                    event.put("completedResources", status.getCompletedResourceCount());
                                    event.put("requiredResources", status.getRequiredResourceCount());
                                    // Fired on every status change, including the final one where
                                    // complete is true.
                                    notifyListeners("offlineMapProgress", event);
                                }

                                @Override public void onError(OfflineRegionError error) {
                                    JSObject event = new JSObject();
                                    event.put("message", error.getMessage());
                                    notifyListeners("offlineMapError", event);
                                }

                                // Exceeding the tile count limit is reported through the same
                                // error event, carrying the limit instead of a message.
                                @Override public void mapboxTileCountLimitExceeded(long limit) {
                                    JSObject event = new JSObject();
                                    event.put("limit", limit);
                                    notifyListeners("offlineMapError", event);
                                }
                            });
                            region.setDownloadState(OfflineRegion.STATE_ACTIVE);
                            JSObject result = new JSObject();
                            result.put("regionId", region.getId());
                            result.put("started", true);
                            call.resolve(result);
                        }

                        @Override public void onError(String error) {
                            call.reject(error, "OFFLINE_MAP_FAILED");
                        }
                    }
            );
        } catch (Exception error) {
            call.reject(error.getMessage(), "INVALID_BOUNDS", error);
        }
    }

    /**
     * Reads pairs as [lat, lng], skipping entries that aren't arrays, have fewer than two values
     * or hold non-finite numbers. An exception stops parsing and returns the coordinates read so
     * far.
     */
    private List<com.google.android.gms.maps.model.LatLng> parseGoogleCoordinates(JSArray coordinates) {
        List<com.google.android.gms.maps.model.LatLng> result = new ArrayList<>();
        if (coordinates == null) return result;
        try {
            for (int index = 0; index < coordinates.length(); index++) {
                Object item = coordinates.get(index);
                if (!(item instanceof JSONArray)) continue;
                JSONArray pair = (JSONArray) item;
                if (pair.length() < 2) continue;
                double lat = pair.getDouble(0);
                double lng = pair.getDouble(1);
                if (Double.isFinite(lat) && Double.isFinite(lng)) {
                    result.add(new com.google.android.gms.maps.model.LatLng(lat, lng));
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Called only from setRoute, and only with two or more coordinates.
     */
    private com.google.android.gms.maps.model.LatLngBounds bounds(List<com.google.android.gms.maps.model.LatLng> coordinates) {
        com.google.android.gms.maps.model.LatLngBounds.Builder builder = new com.google.android.gms.maps.model.LatLngBounds.Builder();
        for (com.google.android.gms.maps.model.LatLng coordinate : coordinates) builder.include(coordinate);
        return builder.build();
    }

    /**
     * Shared reply for show, hide and setNight: the given provider name plus native true.
     */
    private JSObject result(String provider) {
        JSObject result = new JSObject();
        result.put("provider", provider);
        result.put("native", true);
        return result;
    }

    /**
     * Adds the vehicle image, source and layer only where each is missing, so it can run after
     * every style load, icon change or position update. It needs a loaded style, and any exception
     * is swallowed.
     */
    private void ensureMapLibreVehicle() {
        if (mapLibreStyle == null) return;
        try {
            if (mapLibreStyle.getImage(VEHICLE_IMAGE_ID) == null) {
                Bitmap vehicleBitmap = null;
                // If the asset can't be opened or decoded, the bitmap stays null and the drawn
                // arrow below is used instead.
                if (navigationIcon.equals("arrow") || navigationIcon.equals("blue")) {
                    // Arrow icons use the bundled WebP asset; the others are drawn below.
                    try (InputStream input = getContext().getAssets().open("public/nav-arrow.webp")) {
                        vehicleBitmap = BitmapFactory.decodeStream(input);
                    } catch (Exception ignored) {}
                }
                if (vehicleBitmap == null) {
                    // Drawn icons are 96 x 96 px: a faint shadow first, then either a car body or
                    // an upward arrow, outlined in white.
                    vehicleBitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(vehicleBitmap);
                    Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
                    shadow.setColor(Color.argb(85, 0, 0, 0));
                    Path arrowShadow = new Path();
                    arrowShadow.moveTo(48, 7);
                    arrowShadow.lineTo(84, 84);
                    arrowShadow.lineTo(48, 67);
                    arrowShadow.lineTo(12, 84);
                    arrowShadow.close();
                    canvas.drawPath(arrowShadow, shadow);
                    Paint arrow = new Paint(Paint.ANTI_ALIAS_FLAG);
                    Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
                    outline.setStyle(Paint.Style.STROKE);
                    outline.setStrokeWidth(5f);
                    outline.setColor(Color.WHITE);
                    // car and suv share one shape: suv is indigo with corner radius 14, and car is
                    // the route blue with radius 10. A pale rectangle near the top and a dark
                    // cross line are drawn over the body.
                    if (navigationIcon.equals("car") || navigationIcon.equals("suv")) {
                        arrow.setColor(navigationIcon.equals("suv") ? Color.rgb(63, 81, 181) : Color.rgb(22, 140, 255));
                        canvas.drawRoundRect(14, 7, 82, 88, navigationIcon.equals("suv") ? 14f : 10f, navigationIcon.equals("suv") ? 14f : 10f, arrow);
                        canvas.drawRoundRect(14, 7, 82, 88, navigationIcon.equals("suv") ? 14f : 10f, navigationIcon.equals("suv") ? 14f : 10f, outline);
                        arrow.setColor(Color.argb(220, 255, 255, 255));
                        canvas.drawRoundRect(25, 18, 71, 42, 6f, 6f, arrow);
                        outline.setColor(Color.argb(150, 0, 0, 0));
                        outline.setStrokeWidth(3f);
                        canvas.drawLine(18, 54, 78, 54, outline);
                    } else {
                        arrow.setColor(Color.rgb(22, 140, 255));
                        Path arrowPath = new Path();
                        arrowPath.moveTo(48, 3);
                        arrowPath.lineTo(82, 78);
                        arrowPath.lineTo(48, 62);
                        arrowPath.lineTo(14, 78);
                        arrowPath.close();
                        canvas.drawPath(arrowPath, arrow);
                        canvas.drawPath(arrowPath, outline);
                    }
                }
                mapLibreStyle.addImage(VEHICLE_IMAGE_ID, vehicleBitmap);
            }
            if (mapLibreVehicleSource == null) {
                // The vehicle starts at 0,0, and its layer stays hidden until
                // updateMapLibreVehicle moves it and makes it visible.
                mapLibreVehicleSource = new GeoJsonSource(VEHICLE_SOURCE_ID, Feature.fromGeometry(Point.fromLngLat(0, 0)));
                mapLibreStyle.addSource(mapLibreVehicleSource);
            }
            if (mapLibreVehicleLayer == null) {
                // With viewport rotation, iconRotate is measured on screen rather than from north,
                // so updateMapLibreVehicle subtracts the camera bearing. Overlap and placement are
                // ignored so other symbols never hide the vehicle.
                mapLibreVehicleLayer = new SymbolLayer(VEHICLE_LAYER_ID, VEHICLE_SOURCE_ID)
                        .withProperties(PropertyFactory.iconImage(VEHICLE_IMAGE_ID),
                                PropertyFactory.iconSize(vehicleIconSize()),
                                PropertyFactory.iconAllowOverlap(true), PropertyFactory.iconIgnorePlacement(true),
                                PropertyFactory.iconRotationAlignment("viewport"),
                                PropertyFactory.iconPitchAlignment("viewport"),
                                PropertyFactory.iconRotate(0f),
                                PropertyFactory.visibility("none"));
                mapLibreStyle.addLayer(mapLibreVehicleLayer);
            }
        } catch (Exception ignored) {}
    }

    // Scale the 144px arrow asset or the 96px drawn icon to a fixed on-screen size.
    private float vehicleIconSize() {
        // At density 3, the arrow asset scales by 34 * 3 / 144 = 0.708 and a drawn icon by 38 * 3
        // / 96 = 1.1875, about 34 dp and 38 dp on screen.
        return navigationIcon.equals("arrow") || navigationIcon.equals("blue")
                ? (34f * getContext().getResources().getDisplayMetrics().density) / 144f
                : (38f * getContext().getResources().getDisplayMetrics().density) / 96f;
    }

    private boolean isCustomerApp() {
        // The application id distinguishes the customer app from the company app.
        return "za.co.calvetra.app".equals(getContext().getPackageName());
    }

    // Customer-only progress: snap the live location onto the active route and cut
    // off the segment already driven, so the line only stays ahead of the vehicle.
    // Scans forward from the last snap point first; falls back to a full scan
    // only when no segment lies within 60 m.
    private void trimRouteTo(double lat, double lng) {
        // Needs a loaded style and a route of at least two points.
        if (mapLibreStyle == null || lastRoute == null || lastRoute.size() < 2) return;
        long now = SystemClock.uptimeMillis();
        // After the first trim, updates within one second of the last one are skipped.
        if (trimmedIndex >= 0 && now - lastTrimMs < 1000) return;
        GeoJsonSource source = mapLibreStyle.getSourceAs(ROUTE_SOURCE_ID);
        if (source == null) return;

        List<Point> pts = lastRoute;
        // Uses flat-earth metres around the vehicle: 111320 m per degree of latitude, and
        // longitude scaled by cos(lat). At latitude -26, cos is about 0.899, so one degree of
        // longitude is about 100000 m.
        double dy = 111320.0;
        double dx = Math.cos(Math.toRadians(lat)) * dy;
        // The first pass scans segments from three behind the last snap to 80 ahead, so while the
        // vehicle stays within 60 m of that window, other parts of the route are never chosen.
        int searchStart = Math.max(0, routeSnapIndex - 3);
        int searchEnd = Math.min(pts.size() - 1, routeSnapIndex + 80);
        int bestIndex = -1; double bestT = 0, bestDist = Double.MAX_VALUE;
        for (int pass = 0; pass < 2; pass++) {
            // The second pass runs only when the first found nothing within 60 m, and it scans the
            // whole route from scratch.
            if (pass == 1) { searchStart = 0; searchEnd = pts.size() - 1; bestIndex = -1; bestDist = Double.MAX_VALUE; }
            for (int i = searchStart; i < searchEnd; i++) {
                double ax = (pts.get(i).longitude() - lng) * dx, ay = (pts.get(i).latitude() - lat) * dy;
                double bx = (pts.get(i + 1).longitude() - lng) * dx, by = (pts.get(i + 1).latitude() - lat) * dy;
                double ex = bx - ax, ey = by - ay, len2 = ex * ex + ey * ey;
                // t projects the vehicle, which sits at the origin, onto segment a-b, clamped to
                // 0..1. For a = (-20, 10) and b = (20, 10): e = (40, 0), len2 = 1600, t = 800 /
                // 1600 = 0.5, closest point (0, 10), distance 10 m. A zero-length segment uses t =
                // 0.
                double t = len2 > 0 ? Math.max(0, Math.min(1, -(ax * ex + ay * ey) / len2)) : 0;
                double px = ax + ex * t, py = ay + ey * t;
                double d = Math.sqrt(px * px + py * py);
                if (d < bestDist) { bestDist = d; bestIndex = i; bestT = t; }
            }
            if (bestIndex >= 0 && bestDist <= 60) break;
        }
        // When the vehicle is farther than 60 m from every segment, the line and the snap index
        // stay as they are.
        if (bestIndex < 0 || bestDist > 60) return;
        routeSnapIndex = bestIndex;
        // The snap point is interpolated in degrees along the best segment by bestT.
        double sLat = pts.get(bestIndex).latitude() + (pts.get(bestIndex + 1).latitude() - pts.get(bestIndex).latitude()) * bestT;
        double sLng = pts.get(bestIndex).longitude() + (pts.get(bestIndex + 1).longitude() - pts.get(bestIndex).longitude()) * bestT;
        // Only rebuild the line when it actually changed meaningfully.
        double moved = Double.isNaN(trimmedLat) ? Double.MAX_VALUE
                : Math.hypot((sLat - trimmedLat) * dy, (sLng - trimmedLng) * dx);
        // Skips the rebuild when the snap is on the same segment and has moved less than 15 m
        // since the last redraw.
        if (bestIndex == trimmedIndex && moved < 15) return;
        // The new line is the snap point followed by every vertex after the best segment;
        // lastRoute itself is never shortened.
        List<Point> trimmed = new ArrayList<>();
        trimmed.add(Point.fromLngLat(sLng, sLat));
        trimmed.addAll(pts.subList(bestIndex + 1, pts.size()));
        if (trimmed.size() < 2) return;
        source.setGeoJson(Feature.fromGeometry(LineString.fromLngLats(trimmed)));
        trimmedIndex = bestIndex; trimmedLat = sLat; trimmedLng = sLng; lastTrimMs = now;
    }

    /**
     * Moves the vehicle point, makes the layer visible and sets its on-screen rotation.
     */
    private void updateMapLibreVehicle(double lat, double lng, double bearing) {
        if (mapLibreStyle == null) return;
        ensureMapLibreVehicle();
        if (mapLibreVehicleSource != null) {
            mapLibreVehicleSource.setGeoJson(Feature.fromGeometry(Point.fromLngLat(lng, lat)));
        }
        // Without a map, the heading is used as the camera bearing, which gives rotation 0.
        double mapBearing = mapLibreMap == null ? bearing : mapLibreMap.getCameraPosition().bearing;
        // Java's % keeps the sign, so 360 is added and % applied again. With heading 30 and the
        // camera at 350: (30 - 350) % 360 = -320, plus 360 gives 40, so the icon turns 40 degrees
        // on screen.
        float iconBearing = (float) (((bearing - mapBearing) % 360.0 + 360.0) % 360.0);
        if (mapLibreVehicleLayer != null) {
            mapLibreVehicleLayer.setProperties(PropertyFactory.iconRotate(iconBearing), PropertyFactory.visibility("visible"));
        }
    }

    /**
     * Undoes show, and works with nothing showing because each step checks for null. lastRoute and
     * the trim fields are not cleared, while the route signature is, so the next setRoute after a
     * new show counts as changed.
     */
    private void hideActiveMap() {
        if (host != null && activeMap != null) host.removeView(activeMap);
        if (host != null && hostPaddingSaved) {
            host.setPadding(hostPaddingLeft, hostPaddingTop, hostPaddingRight, hostPaddingBottom);
        }
        if (googleRoute != null) googleRoute.remove();
        if (googleMapView != null) {
            googleMapView.onPause();
            googleMapView.onStop();
            googleMapView.onDestroy();
        }
        // The lifecycle is wound down in reverse of show's start: pause, stop, destroy.
        if (mapLibreView != null) {
            mapLibreView.onPause();
            mapLibreView.onStop();
            mapLibreView.onDestroy();
        }
        googleRoute = null;
        googleMap = null;
        mapLibreMap = null;
        mapLibreStyle = null;
        currentStyleUrl = null;
        lastRouteSig = "";
        mapLibreVehicleSource = null;
        mapLibreVehicleLayer = null;
        mapLibreHazardSource = null;
        mapLibreHazardLayer = null;
        googleMapView = null;
        mapLibreView = null;
        activeMap = null;
        // Removes the touch bridge and restores the saved background, or white when none was
        // saved.
        if (transparentWebView != null) {
            transparentWebView.setOnTouchListener(null);
            if (webViewBackground != null) transparentWebView.setBackground(webViewBackground);
            else transparentWebView.setBackgroundColor(Color.WHITE);
        }
        transparentWebView = null;
        webViewBackground = null;
        // Cleared after the padding was restored above, so the next show saves it again.
        hostPaddingSaved = false;
    }

    /**
     * Keeps the vehicle symbol topmost: layers go directly below it when it exists, and otherwise
     * on top of the style.
     */
    private static void addBelowVehicle(Style style, Layer layer) {
        if (style.getLayer(VEHICLE_LAYER_ID) != null) style.addLayerBelow(layer, VEHICLE_LAYER_ID);
        else style.addLayer(layer);
    }
}
