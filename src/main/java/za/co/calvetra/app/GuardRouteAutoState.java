/*
 * Holds the whole in-car navigation display state in static fields guarded by LOCK, and turns it
 * into navigation data for the car host and pixels on the host-provided surface. Phone-side code
 * pushes routes, guidance, hazards, alerts and locations through the static setters. These update
 * fields under LOCK, persist the route to SharedPreferences, then call invalidate or redraw, which
 * post to the main looper to rebuild the screen template (at most once a second) and repaint the
 * map. When the host hands over a surface, a virtual display with a Presentation hosts a MapLibre
 * MapView under a transparent overlay view; until that live map is ready, the overlay draws a
 * static map snapshot or a grid fallback instead. Calls on NavigationManager are only made on the
 * main thread, and detaching the screen or session tears down the surface, presentation and
 * location listener; initialize must come first because most operations return early without the
 * application context it stores.
 */
package za.co.calvetra.app;

import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.car.app.AppManager;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.model.Action;
import androidx.car.app.model.Alert;
import androidx.car.app.model.AlertCallback;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.CarText;
import androidx.car.app.model.DateTimeWithZone;
import androidx.car.app.model.Distance;
import androidx.car.app.navigation.NavigationManager;
import androidx.car.app.navigation.model.Destination;
import androidx.car.app.navigation.model.Maneuver;
import androidx.car.app.navigation.model.MessageInfo;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.RoutingInfo;
import androidx.car.app.navigation.model.Step;
import androidx.car.app.navigation.model.TravelEstimate;
import androidx.car.app.navigation.model.Trip;
import androidx.core.graphics.drawable.IconCompat;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.maplibre.android.MapLibre;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.snapshotter.MapSnapshot;
import org.maplibre.android.snapshotter.MapSnapshotter;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.BackgroundLayer;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillExtrusionLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;

final class GuardRouteAutoState {
	private static final String TAG = "GuardRouteAuto";
	/**
	 * SharedPreferences file shared by persist, loadLocked, touchTrip and reloadPersistedState;
	 * route, active flag and destination together form the change signature that
	 * reloadPersistedState compares.
	 */
	private static final String PREFS = "guard_route_car_state";
	private static final String ROUTE_KEY = "route";
	private static final String ACTIVE_KEY = "active";
	private static final String DESTINATION_KEY = "destination";
	private static final String LAT_KEY = "latitude";
	private static final String LNG_KEY = "longitude";
	private static final String HAS_LOCATION_KEY = "has_location";
	private static final String SAVED_AT_KEY = "saved_at";
	/**
	 * One-time marker: while it is absent, the first load in initialize wipes any stored route and
	 * then writes it, so that wipe happens only once for the stored data.
	 */
	private static final String IDLE_START_RESET_KEY = "idle_start_reset_v1";
	private static final String MAP_STYLE_URL =
		"https://tiles.openfreemap.org/styles/liberty";
	/**
	 * When false, createLiveMapView returns null and the car screen relies on snapshots and the
	 * drawn fallback map only.
	 */
	private static final boolean LIVE_CAR_MAP = true;
	/**
	 * Snapshot throttling used by requestMapSnapshot: never closer than 3 s apart, and a current
	 * bitmap is kept while the car stays within 35 m of where it was taken and it is under 20 s
	 * old.
	 */
	private static final long SNAP_MIN_INTERVAL_MS = 3_000L;
	private static final double SNAP_REFRESH_METERS = 35.0;
	private static final long SNAP_MAX_AGE_MS = 20_000L;
	/**
	 * The same id is passed to showAlert and dismissAlert, so clearing an alert removes exactly
	 * the pop-up that was shown for it.
	 */
	private static final int SOS_ALERT_ID = 4_711;
	private static final boolean CAR_MAP_SNAPSHOTS = true;
	private static final String MAP_STYLE_NIGHT_URL =
		"https://tiles.openfreemap.org/styles/liberty";
	/**
	 * Bundled asset styles, chosen by mapStyleUrl once useFallbackStyle has been set after the
	 * remote style was too slow.
	 */
	private static final String MAP_STYLE_FALLBACK_NIGHT_URL =
		"asset://public/mapbox-dark.json";
	private static final String MAP_STYLE_FALLBACK_URL =
		"asset://public/mapbox-streets.json";
	/**
	 * Mean earth radius used by the haversine distance and by the flat east/north projection of
	 * the fallback map.
	 */
	private static final double EARTH_RADIUS_M = 6_371_000.0;

	/**
	 * Guards nearly every mutable static below; methods copy what they need under it and then
	 * draw, write preferences or call the host outside it, so slow work never holds the lock.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Main-thread handler; host objects, the MapView, the snapshotter and the template are only
	 * touched from work posted here.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	/**
	 * Route as {latitude, longitude} pairs; only finite points are added, and navigation counts as
	 * active only while it holds at least two.
	 */
	private static final List<double[]> ROUTE = new ArrayList<>();

	private static Context appContext;
	private static Session carSession;
	private static Screen screen;
	private static NavigationManager navigationManager;
	private static SurfaceContainer surface;
	private static Surface carSurface;
	private static boolean navigationActive;
	private static boolean stateLoaded;
	private static Bitmap mapBitmap;
	private static MapSnapshot mapSnapshot;
	private static MapSnapshotter mapSnapshotter;
	private static CarContext surfaceContext;
	private static SurfaceCallback surfaceCallback;
	private static Presentation carPresentation;
	private static VirtualDisplay carVirtualDisplay;
	private static CarMapView carMapView;
	/**
	 * Uptime before which requestMapSnapshot refuses to start; set 15 s ahead after a failed
	 * snapshot or post and 60 s ahead when the snapshotter cannot even start.
	 */
	private static long snapFailedUntil;
	private static boolean snapshotPending;
	private static long snapshotRequestedAt;
	private static int snapshotWidth;
	private static int snapshotHeight;
	/**
	 * Bumped whenever the surface or persisted state changes; a snapshot carries the value it
	 * started with and is thrown away on arrival if the value has moved on.
	 */
	private static long mapGeneration;
	private static long lastSnapAt;
	private static double snapLat;
	private static double snapLng;
	private static boolean snapValid;
	private static LocationManager locationManager;
	private static LocationListener locationListener;

	/**
	 * Guidance defaults shown before any updateGuidance call; routingInfo and updateTrip build
	 * their steps from these fields.
	 */
	private static String instruction = "Select a destination";
	private static String roadName = "";
	private static String destinationName = "Selected destination";
	private static double distanceMeters;
	private static double remainingMeters;
	private static double etaSeconds;
	private static double currentSpeedKmh;
	/**
	 * A value of -1 means no known posted limit; drawSpeedWidget draws the round sign only when
	 * the value is above zero.
	 */
	private static double postedSpeedKmh = -1;
	private static String alertTitle = "";
	private static String alertDetail = "";
	private static String thenInstruction = "";
	private static int thenManeuver = Maneuver.TYPE_STRAIGHT;
	private static int maneuverType = Maneuver.TYPE_STRAIGHT;
	private static double currentLat;
	private static double currentLng;
	private static boolean hasCurrentLocation;
	private static boolean autoDriveEnabled;
	private static boolean responderCallEnabled;
	private static String responderPhone = "";
	private static Rect visibleArea;
	/**
	 * Volatile because mapStyleUrl and setNightMode read it without LOCK.
	 */
	private static volatile boolean nightMode;
	/**
	 * Starts negative so gpsAgeMs reports -1 before the first GPS fix and the location listener's
	 * ten-second window does not reject network fixes at start-up.
	 */
	private static volatile long lastGpsFixAt = -100000L;
	private static volatile long driveInfoAt;
	/**
	 * Elapsed-realtime of the last fix handed over by the phone; car GPS fixes arriving within 4 s
	 * of it are ignored.
	 */
	private static volatile long phoneFixAt;
	private static volatile long lastDrawAt;
	/**
	 * Smoothed heading in degrees, NaN until the first usable heading; computeBearing falls back
	 * to it when there is no route to aim along.
	 */
	private static double driveHeading = Double.NaN;
	private static boolean persistedSyncStarted;
	private static String persistedSignature = "";

	/**
	 * Only ever set to true, by the 9 s timer in loadLiveStyle, so once the bundled style is
	 * chosen it stays chosen for the process.
	 */
	private static volatile boolean useFallbackStyle;
	/**
	 * True once a style has loaded onto the current live map; CarMapView.onDraw reads it without
	 * LOCK to choose between a thin overlay and full map drawing.
	 */
	private static volatile boolean liveReady;
	private static MapView liveMapView;
	private static MapLibreMap liveMap;
	private static Style liveStyle;
	/**
	 * Cheap change signatures so the route and hazard GeoJSON sources are rewritten only when
	 * their content changes; clearing them forces a rewrite onto a new style.
	 */
	private static String liveRouteSig = "";
	private static String liveHazardSig = "";
	/**
	 * Minus one forces the first updateLiveMap to call setPadding, since any real padding differs
	 * from it.
	 */
	private static int livePadLeft = -1;
	private static int livePadTop = -1;
	/**
	 * Uptime of the last camera update, used to choose between an instant move and a one-second
	 * ease.
	 */
	private static long liveCamAt;
	/**
	 * Uptime of the last touch on the live map; updateLiveMap turns following back on ten seconds
	 * after it while navigating.
	 */
	private static long liveMapGestureAt;
	/**
	 * When true the camera tracks the car; a touch on the map clears it, and a new active route or
	 * recenterMap sets it again.
	 */
	private static boolean liveFollowEnabled = true;

	/**
	 * Replaced as a whole by setHazards, never changed in place, so a copy taken under LOCK is
	 * consistent.
	 */
	private static List<double[]> hazardPts = new ArrayList<>();
	private static int hazardCount = 0;
	/**
	 * Minus one means the distance to the nearest hazard is unknown.
	 */
	private static double hazardNearMeters = -1;
	private static String hazardLabel = "";
	/**
	 * Title, detail and call mode of the last alert popped up; an alert with the same key does not
	 * pop up again until the alert is cleared.
	 */
	private static String lastPopupKey = "";
	/**
	 * Zero means try the hardware canvas; lockCarCanvas sets it to 1 after the first refusal so
	 * later frames use lockCanvas straight away.
	 */
	private static volatile int lockMode = 0;
	/**
	 * Cache of generated maneuver icons keyed by maneuver type, filled and read by turnBitmap.
	 */
	private static final HashMap<Integer, Bitmap> TURN_ICONS = new HashMap<>();

	private static Bitmap mobileNavArrow;
	private static Bitmap guardRouteLogo;
	private static boolean watchdogStarted;

	/**
	 * Recovery state for a surface the host stopped accepting: a count for the log, a flag
	 * allowing one queued re-registration, and the uptime of the last one.
	 */
	private static int deadSurfaceCount;
	private static boolean surfaceReinstallPending;
	private static long lastReinstallAt;

	/**
	 * Reloads preferences and refreshes the display; detach and detachSession remove any pending
	 * post of it.
	 */
	private static final Runnable PERSISTED_SYNC = new Runnable() {
		@Override
		public void run() {
			reloadPersistedState();
			invalidate();
		}
	};

	/**
	 * Signature of the last template content pushed to the host; attach clears it so the next
	 * invalidate rebuilds the template.
	 */
	private static volatile String lastTemplateSig = "";
	private static final HandlerThread RENDER_THREAD =
		startRenderThread();
	private static final Handler RENDER = new Handler(RENDER_THREAD.getLooper());
	/**
	 * Throttle state for template rebuilds: the uptime of the last host invalidate and whether a
	 * delayed retry is already queued.
	 */
	private static long lastTemplateInvalidateAt;
	private static boolean templateInvalidatePending;
	private static final AtomicBoolean DRAW_QUEUED = new AtomicBoolean(false);
	private static final AtomicBoolean REDRAW_QUEUED = new AtomicBoolean(false);
	/**
	 * onSurfaceDestroyed waits up to 400 ms to take this lock before returning.
	 */
	private static final ReentrantLock DRAW_LOCK = new ReentrantLock();

	/**
	 * Wall-clock time of the last SAVED_AT write by touchTrip, which writes at most once every 30
	 * s.
	 */
	private static volatile long lastTouchAt;

	/**
	 * No instances; all state and behaviour is static.
	 */
	private GuardRouteAutoState() {
	}

	/**
	 * Must run before the other entry points, since most of them return early without appContext.
	 * Repeat calls only refresh the context; assets, restore and reset happen once.
	 */
	static void initialize(Context context) {
		startMainWatchdog();
		boolean freshlyLoaded;
		synchronized (LOCK) {
			appContext = context.getApplicationContext();
			// Each asset is decoded at most once; if decoding fails the field stays null and
			// drawChevron and drawManeuverGlyph draw vector shapes instead.
			if (mobileNavArrow == null) {
				try (InputStream in = appContext.getAssets().open("public/nav-arrow.webp")) {
					mobileNavArrow = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					Log.w(TAG, "Phone navigation arrow asset unavailable", e);
				}
			}
			if (guardRouteLogo == null) {
				try (InputStream in = appContext.getAssets().open("public/brand-h.png")) {
					guardRouteLogo = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					Log.w(TAG, "Guard Route logo asset unavailable", e);
				}
			}
			// True only for the first initialize in the process, because stateLoaded is set here
			// and not cleared anywhere in this class.
			freshlyLoaded = !stateLoaded;
			if (freshlyLoaded) {
				stateLoaded = true;
				loadLocked(appContext);
				SharedPreferences prefs = appContext.getSharedPreferences(PREFS,
					Context.MODE_PRIVATE);
				// One-time wipe: the stored route, active flag and destination are cleared in
				// memory and in preferences, and the marker is written so the wipe is not
				// repeated.
				if (!prefs.getBoolean(IDLE_START_RESET_KEY, false)) {
					ROUTE.clear();
					navigationActive = false;
					destinationName = "Selected destination";
					prefs.edit()
						.putString(ROUTE_KEY, "[]")
						.putBoolean(ACTIVE_KEY, false)
						.putString(DESTINATION_KEY, destinationName)
						.putBoolean(IDLE_START_RESET_KEY, true)
						.apply();
					Log.i(TAG, "idle start flow reset legacy persisted route");
				}
			}
		}
		// Runs after appContext is stored and outside LOCK; startLocationTracking returns at once
		// without a context or when a listener already exists.
		startLocationTracking();
		if (freshlyLoaded) invalidate();
	}

	/**
	 * Reloads preferences first so the new screen shows anything another component wrote
	 * meanwhile.
	 */
	static void attach(Screen host) {
		reloadPersistedState();
		synchronized (LOCK) { screen = host; }
		// An empty signature never matches, so the next invalidate rebuilds the template for this
		// screen.
		lastTemplateSig = "";
		redraw();
	}

	/**
	 * Pushes the destination search screen onto the attached screen's stack; with no attached
	 * screen it does nothing, and a push failure is only logged.
	 */
	static void openDestinationSearch() {
		final Screen host;
		synchronized (LOCK) { host = screen; }
		if (host == null) return;
		try {
			host.getScreenManager().push(new GuardRouteSearchScreen(host.getCarContext()));
			Log.i(TAG, "car destination search opened from map pill");
		} catch (RuntimeException error) {
			Log.w(TAG, "car destination search could not open", error);
		}
	}

	/**
	 * Ignored unless the given screen is the one attached, so a late detach from an older screen
	 * cannot undo a newer attach.
	 */
	static void detach(Screen host) {
		CarContext contextToClear;
		SurfaceCallback callbackToClear;
		synchronized (LOCK) {
			if (screen != host) {
				return;
			}
			screen = null;
			contextToClear = surfaceContext;
			callbackToClear = surfaceCallback;
			surfaceContext = null;
			surfaceCallback = null;
			navigationManager = null;
			surface = null;
			carSurface = null;
			mapBitmap = null;
			mapSnapshot = null;
			snapshotPending = false;
		}
		// Teardown happens outside LOCK using the copies taken above; the surface callback is
		// cleared on the main thread by clearSurfaceCallback.
		destroyCarPresentation();
		clearSurfaceCallback(contextToClear, callbackToClear);
		MAIN.removeCallbacks(PERSISTED_SYNC);
		stopLocationTracking();
	}

	/**
	 * Remembers the session so isCarSessionActive reports true and detachSession can match it.
	 */
	static void attachSession(Session session) {
		synchronized (LOCK) {
			carSession = session;
		}
	}

	static boolean isCarSessionActive() {
		synchronized (LOCK) { return carSession != null; }
	}

	/**
	 * Same teardown as detach, keyed on the session instead of the screen, and it also drops the
	 * screen reference.
	 */
	static void detachSession(Session session) {
		CarContext contextToClear;
		SurfaceCallback callbackToClear;
		synchronized (LOCK) {
			if (carSession != session) {
				return;
			}
			carSession = null;
			screen = null;
			navigationManager = null;
			contextToClear = surfaceContext;
			callbackToClear = surfaceCallback;
			surfaceContext = null;
			surfaceCallback = null;
			surface = null;
			carSurface = null;
			mapBitmap = null;
			mapSnapshot = null;
			snapshotPending = false;
		}
		destroyCarPresentation();
		clearSurfaceCallback(contextToClear, callbackToClear);
		MAIN.removeCallbacks(PERSISTED_SYNC);
		stopLocationTracking();
	}

	static void setRoute(List<double[]> points, boolean active) {
		setRoute(points, active, null);
	}

	/**
	 * Replaces the route and works out whether navigation starts, stops or just updates, then
	 * tells the NavigationManager, persists, and refreshes the display.
	 */
	static void setRoute(List<double[]> points, boolean active, String destination) {
		boolean notifyStart;
		boolean notifyStop;
		boolean navigating;
		NavigationManager manager;
		synchronized (LOCK) {
			// An inactive empty route when nothing is held and nothing is active is a no-op, so
			// repeated idle clears do not rewrite preferences or trigger redraws.
			if (!active && (points == null || points.isEmpty()) && ROUTE.isEmpty() && !navigationActive) return;
			// Each valid point is copied into a new two-element array and invalid ones are
			// dropped; for example, a list with one NaN point among three leaves two points and
			// can still navigate.
			ROUTE.clear();
			if (points != null) {
				for (double[] point : points) {
					if (isValidPoint(point)) {
						ROUTE.add(new double[] { point[0], point[1] });
					}
				}
			}
			// A blank destination keeps the current name, except that an inactive route with fewer
			// than two points falls back to the placeholder.
			if (destination != null && !destination.trim().isEmpty()) {
				destinationName = destination.trim();
			} else if (!active && ROUTE.size() < 2) {
				destinationName = "Selected destination";
			}
			// Active only with two or more valid points; passing active=true with a single point
			// ends navigation if it was running.
			navigating = active && ROUTE.size() >= 2;
			if (navigating) liveFollowEnabled = true;
			manager = navigationManager;
			// At most one of start, stop or trip update is sent; the decision is made under LOCK
			// and the call is made after the lock is released.
			notifyStart = navigating && !navigationActive && manager != null;
			notifyStop = !navigating && navigationActive && manager != null;
			navigationActive = navigating;
			// For an inactive route the car marker is placed on the route's first point, which
			// also gives the map a centre.
			if (!active && !ROUTE.isEmpty()) {
				currentLat = ROUTE.get(0)[0];
				currentLng = ROUTE.get(0)[1];
				hasCurrentLocation = true;
			}
		}
		if (notifyStart) navigationStarted(manager);
		else if (notifyStop) navigationEnded(manager);
		else if (navigating && manager != null) updateTrip(manager);
		// Persisted before invalidate so a reload triggered by the refresh sees the new route.
		persist();
		Log.i(TAG, "route sync: points=" + routeSize() + " active=" + navigating);
		invalidate();
	}

	/**
	 * Same start and stop logic as setRoute but keeps the route; active is forced false with fewer
	 * than two points.
	 */
	static void setNavigationActive(boolean active) {
		NavigationManager manager;
		boolean notifyStart;
		boolean notifyStop;
		synchronized (LOCK) {
			manager = navigationManager;
			active = active && ROUTE.size() >= 2;
			notifyStart = active && !navigationActive && manager != null;
			notifyStop = !active && navigationActive && manager != null;
			navigationActive = active;
		}
		if (notifyStart) {
			navigationStarted(manager);
		} else if (notifyStop) {
			navigationEnded(manager);
		}
		persist();
		invalidate();
	}

	static boolean isNavigationActive() {
		synchronized (LOCK) { return navigationActive; }
	}

	/**
	 * Tells a newly attached manager the current state straight away, sending navigationEnded when
	 * idle.
	 */
	static void attachNavigationManager(NavigationManager manager) {
		boolean active;
		synchronized (LOCK) {
			navigationManager = manager;
			active = navigationActive;
		}
		if (active) navigationStarted(manager);
		else navigationEnded(manager);
	}

	/**
	 * The fleet app variant keeps its route so the trip can be resumed; other variants clear the
	 * route, reset the destination and turn following back on.
	 */
	static void stopNavigation() {
		NavigationManager manager;
		synchronized (LOCK) {
			navigationActive = false;
			manager = navigationManager;
			if (!isFleetApp()) {
				ROUTE.clear();
				destinationName = "Selected destination";
				liveFollowEnabled = true;
			}
		}
		if (manager != null) navigationEnded(manager);
		persist();
		invalidate();
	}

	/**
	 * Returns a new array each call, or null before any location is known.
	 */
	static double[] currentLatLng() {
		synchronized (LOCK) {
			return hasCurrentLocation ? new double[] { currentLat, currentLng } : null;
		}
	}

	static void updateLocation(double latitude, double longitude) {
		updateLocation(latitude, longitude, Double.NaN, -1);
	}

	/**
	 * The timestamp is taken before the update so the car GPS listener starts yielding to phone
	 * fixes at once.
	 */
	static void updateLocationFromPhone(double latitude, double longitude,
			double headingDeg, double speedMs) {
		phoneFixAt = SystemClock.elapsedRealtime();
		updateLocation(latitude, longitude, headingDeg, speedMs);
	}

	/**
	 * Blends along the shorter arc. Example: current 350, target 10, alpha 0.5 gives delta
	 * ((10-350+540)%360)-180 = 20 and result (350+10+360)%360 = 0. A NaN current adopts the
	 * target.
	 */
	private static double blendHeading(double current, double target,
			double alpha) {
		if (!Double.isFinite(current)) {
			return target;
		}
		double delta = ((target - current + 540.0) % 360.0) - 180.0;
		return (current + delta * alpha + 360.0) % 360.0;
	}

	/**
	 * Stores a fix, updates the smoothed heading and speed, and schedules a redraw; non-finite
	 * coordinates are ignored entirely.
	 */
	static void updateLocation(double latitude, double longitude, double headingDeg,
			double speedMs) {
		// Non-finite coordinates are dropped before taking the lock, so the stored position always
		// stays finite.
		if (!Double.isFinite(latitude) || !Double.isFinite(longitude)) return;
		synchronized (LOCK) {
			double previousLat = currentLat;
			double previousLng = currentLng;
			boolean hadPrevious = hasCurrentLocation;
			currentLat = latitude;
			currentLng = longitude;
			hasCurrentLocation = true;
			double movedMeters = hadPrevious
				? distanceMeters(previousLat, previousLng, latitude, longitude) : 0;
			// A reported heading is trusted only at 1.5 m/s or more, since headings from a
			// near-stationary receiver swing about.
			if (Double.isFinite(headingDeg) && speedMs >= 1.5) {
				driveHeading = blendHeading(driveHeading,
					(headingDeg + 360.0) % 360.0, 0.6);
			} else if (hadPrevious && movedMeters >= 8.0
				&& (speedMs < 0 || speedMs >= 1.5)) {
				// Without a usable heading, a move of at least 8 m (at unknown or sufficient
				// speed) gives the initial great-circle bearing from the previous fix, blended at
				// 0.5.
				double phi1 = Math.toRadians(previousLat);
				double phi2 = Math.toRadians(latitude);
				double lambda = Math.toRadians(longitude - previousLng);
				double y = Math.sin(lambda) * Math.cos(phi2);
				double x = Math.cos(phi1) * Math.sin(phi2)
					- Math.sin(phi1) * Math.cos(phi2) * Math.cos(lambda);
				double bearing = (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
				if (Double.isFinite(bearing)) {
					driveHeading = blendHeading(driveHeading, bearing, 0.5);
				}
			}
			// Speeds converted to km/h; under 6 km/h counts as standing. Example: shown 50, fresh
			// 70 gives 60; fresh 30 gives 30 at once.
			if (speedMs >= 0 && Double.isFinite(speedMs)) {
				double fresh = speedMs * 3.6;
				if (fresh < 6) fresh = 0;
				// Decelerate at once, accelerate smoothed.
				currentSpeedKmh = fresh <= currentSpeedKmh
					? fresh : currentSpeedKmh + (fresh - currentSpeedKmh) * 0.5;
			}
		}
		// Only redraw, not invalidate: a location change never alters the template signature, so
		// rebuilding the template would be wasted.
		redraw();
	}

	/**
	 * Shorter overloads pass speed 0 and limit -1, so through them the shown speed becomes 0 and
	 * the posted sign disappears.
	 */
	static void updateGuidance(String nextInstruction, double distance, double eta) {
		updateGuidance(nextInstruction, "Road", "straight", distance,
			distance, eta, 0, -1);
	}

	static void updateGuidance(String nextInstruction, String road, String maneuver,
			double stepDistance, double remainingDistance, double etaSecondsValue) {
		updateGuidance(nextInstruction, road, maneuver, stepDistance,
			remainingDistance, etaSecondsValue, 0, -1);
	}

	/**
	 * Normalises guidance into the shared fields, bumps the trip timestamp, then pushes a trip
	 * update and refreshes the display.
	 */
	static void updateGuidance(String nextInstruction, String road, String maneuver,
			double stepDistance, double remainingDistance, double etaSecondsValue,
			double speedKmh, double postedLimitKmh) {
		NavigationManager manager;
		synchronized (LOCK) {
			// Blank or null instructions become a generic text, since the host Step builder is
			// given this string directly.
			instruction = nextInstruction == null || nextInstruction.trim().isEmpty()
				? "Continue on your route" : nextInstruction;
			roadName = road == null ? "" : road.trim();
			maneuverType = maneuverType(maneuver);
			distanceMeters = Double.isFinite(stepDistance) ? Math.max(0, stepDistance) : 0;
			remainingMeters = Double.isFinite(remainingDistance)
				? Math.max(0, remainingDistance) : distanceMeters;
			etaSeconds = Double.isFinite(etaSecondsValue)
				? Math.max(0, etaSecondsValue) : 0;
			// Non-finite distances, times and speeds become 0 and negatives are clamped to 0; a
			// missing remaining distance falls back to the step distance.
			currentSpeedKmh = Double.isFinite(speedKmh) ? Math.max(0, speedKmh) : 0;
			postedSpeedKmh = Double.isFinite(postedLimitKmh) && postedLimitKmh > 0
				? postedLimitKmh : -1;
			manager = navigationManager;
		}
		// Keeps SAVED_AT fresh during a trip so loadLocked does not treat an ongoing route as
		// stale after a restart.
		touchTrip();
		if (manager != null) updateTrip(manager);
		invalidate();
	}

	/**
	 * Rate-limited to one preferences write per 30 s; the timestamp is stored before the context
	 * check, so a call without a context still starts a new 30 s window.
	 */
	static void touchTrip() {
		long now = System.currentTimeMillis();
		if (now - lastTouchAt < 30000L) return;
		lastTouchAt = now;
		Context context;
		synchronized (LOCK) { context = appContext; }
		if (context == null) return;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit().putLong(SAVED_AT_KEY, now).apply();
	}

	/**
	 * Stored for the rest of the app; the drawing code here does not read it.
	 */
	static void setAutoDriveEnabled(boolean enabled) {
		synchronized (LOCK) {
			autoDriveEnabled = enabled;
		}
		invalidate();
	}

	/**
	 * Re-enables following and forgets the last gesture, then moves the live camera on the main
	 * thread.
	 */
	static void recenterMap() {
		synchronized (LOCK) {
			liveFollowEnabled = true;
			liveMapGestureAt = 0;
		}
		MAIN.post(GuardRouteAutoState::updateLiveMap);
		invalidate();
	}

	/**
	 * Built under LOCK from the guidance fields; the next step is optional and is dropped with a
	 * log if the library rejects it.
	 */
	static RoutingInfo routingInfo() {
		synchronized (LOCK) {
			Step currentStep = new Step.Builder(instruction)
				.setRoad(roadName)
				.setManeuver(buildManeuver(maneuverType))
				.build();
			RoutingInfo.Builder builder = new RoutingInfo.Builder()
				.setCurrentStep(currentStep, displayDistance(distanceMeters))
				.setLoading(false);
			// An empty next instruction means there is no next step to show.
			if (!thenInstruction.isEmpty()) {
				try {
					builder.setNextStep(new Step.Builder(thenInstruction)
						.setManeuver(buildManeuver(thenManeuver)).build());
				} catch (RuntimeException optional) {
					Log.w(TAG, "next step skipped", optional);
				}
			}
			return builder.build();
		}
	}

	/**
	 * Uses routing info only with at least two route points; otherwise, or when building throws,
	 * the host gets a plain message asking for a route.
	 */
	static NavigationTemplate.NavigationInfo navigationInfo() {
		synchronized (LOCK) {
			if (ROUTE.size() >= 2) {
				try { return routingInfo(); }
				catch (RuntimeException invalid) { Log.e(TAG, "Invalid routing state; using safe message", invalid); }
			}
		}
		return new MessageInfo.Builder("Navigation")
			.setText("Select a route on the phone").build();
	}

	/**
	 * Milliseconds since the last GPS-provider fix, or -1 if none has arrived.
	 */
	static long gpsAgeMs() {
		long t = lastGpsFixAt;
		return t <= 0 ? -1 : Math.max(0, SystemClock.elapsedRealtime() - t);
	}

	/**
	 * Host hands over a new surface: any presentation on a different surface is torn down, the old
	 * snapshot is dropped, and a new presentation is built.
	 */
	static void onSurfaceAvailable(SurfaceContainer container) {
		Log.i(TAG, "car onSurfaceAvailable "
			+ (container == null ? "null" : (container.getWidth() + "x" + container.getHeight() + " dpi=" + container.getDpi())));
		Surface newSurface = container == null ? null : container.getSurface();
		Surface oldSurface;
		synchronized (LOCK) {
			oldSurface = carSurface;
		}
		// The same surface delivered again keeps its presentation, because createCarPresentation
		// returns early while one exists.
		if (oldSurface != null && oldSurface != newSurface) {
			destroyCarPresentation();
		}
		// Bumping mapGeneration makes any snapshot still in flight for the previous surface get
		// discarded when it arrives.
		synchronized (LOCK) {
			surface = container;
			carSurface = newSurface;
			mapBitmap = null;
			mapSnapshot = null;
			snapshotWidth = 0;
			snapshotHeight = 0;
			mapGeneration++;
		}
		// Created outside LOCK because it constructs views and a virtual display, which must not
		// hold the shared lock.
		createCarPresentation(container);
		redraw();
	}

	/**
	 * References are cleared only when the destroyed container is the current one or null, but
	 * cached snapshots are dropped either way.
	 */
	static void onSurfaceDestroyed(SurfaceContainer container) {
		Log.i(TAG, "car onSurfaceDestroyed");
		synchronized (LOCK) {
			if (surface == container || container == null) {
				surface = null;
				carSurface = null;
			}
			mapBitmap = null;
			mapSnapshot = null;
		}
		// The presentation draws onto the surface being destroyed, so it is torn down before this
		// callback returns.
		destroyCarPresentation();
		// Wait briefly for an in-flight draw to release the surface.
		try {
			// A bounded wait for any in-flight draw holding DRAW_LOCK; the lock is released at
			// once since it was only needed to wait.
			if (DRAW_LOCK.tryLock(400, TimeUnit.MILLISECONDS)) {
				DRAW_LOCK.unlock();
			}
		} catch (InterruptedException ignored) {
		}
	}

	/**
	 * Builds a virtual display backed by the host surface and shows a Presentation on it holding
	 * the live map and the overlay view; on failure everything partly built is released and
	 * nothing is published.
	 */
	private static void createCarPresentation(SurfaceContainer container) {
		if (container == null || container.getSurface() == null) return;
		synchronized (LOCK) {
			// Only one presentation can exist; a second surface callback for the same surface
			// reuses it.
			if (carVirtualDisplay != null || carPresentation != null) return;
		}
		Context presentationContext;
		synchronized (LOCK) {
			// Prefers the car context registered by installSurface, falling back to the
			// application context.
			presentationContext = surfaceContext != null ? surfaceContext : appContext;
		}
		if (presentationContext == null) return;
		VirtualDisplay display = null;
		Presentation presentation = null;
		try {
			DisplayManager manager = (DisplayManager) presentationContext
				.getSystemService(Context.DISPLAY_SERVICE);
			if (manager == null) throw new IllegalStateException("DisplayManager unavailable");
			// Matches the container's size and density so one virtual pixel equals one surface
			// pixel; OWN_CONTENT_ONLY keeps other apps' windows off this display.
			display = manager.createVirtualDisplay("GuardRouteCarMap",
				container.getWidth(), container.getHeight(), container.getDpi(),
				container.getSurface(),
				DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
					| DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION
					| DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
			if (display == null) throw new IllegalStateException("VirtualDisplay unavailable");
			presentation = new Presentation(presentationContext, display.getDisplay(),
				android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
			if (presentation.getWindow() != null) {
				presentation.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
				presentation.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			// Stacking order: the MapView goes in first and the transparent CarMapView above it,
			// so the overlay draws the bars and widgets over the map.
			CarMapView view = new CarMapView(presentationContext);
			MapView mapView = createLiveMapView(presentationContext, presentation);
			FrameLayout layout = new FrameLayout(presentation.getContext());
			if (mapView != null) {
				layout.addView(mapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			}
			layout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
			presentation.setContentView(layout);
			presentation.show();
			if (presentation.getWindow() != null) {
				presentation.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT);
			}
			// Published only after show succeeds, so destroyCarPresentation never sees a
			// half-built presentation.
			synchronized (LOCK) {
				carVirtualDisplay = display;
				carPresentation = presentation;
				carMapView = view;
				liveMapView = mapView;
			}
			// Starts the map lifecycle after publication, because the style callback checks
			// liveMapView against this view.
			if (mapView != null) startLiveMap(mapView);
			view.invalidate();
			Log.i(TAG, "car virtual map display ready "
				+ container.getWidth() + "x" + container.getHeight());
		} catch (RuntimeException error) {
			Log.w(TAG, "car virtual map display failed", error);
			// Cleanup in reverse order of creation, so the virtual display is released last.
			if (presentation != null) {
				try { presentation.dismiss(); } catch (RuntimeException ignored) { }
			}
			if (display != null) display.release();
		}
	}

	/**
	 * Clears every presentation and live-map field under LOCK first so concurrent draws see nulls,
	 * then dismisses, destroys the MapView and releases the display outside the lock.
	 */
	private static void destroyCarPresentation() {
		final Presentation presentation;
		final VirtualDisplay display;
		synchronized (LOCK) {
			presentation = carPresentation;
			display = carVirtualDisplay;
			carPresentation = null;
			carVirtualDisplay = null;
			carMapView = null;
		}
		final MapView oldLiveMapView;
		synchronized (LOCK) {
			oldLiveMapView = liveMapView;
			liveMapView = null;
			liveMap = null;
			liveStyle = null;
			liveReady = false;
			liveRouteSig = "";
			livePadLeft = -1;
			livePadTop = -1;
		}
		// Dismissal and MapView teardown errors are swallowed or logged so the virtual display is
		// still released.
		if (presentation != null) {
			try { presentation.dismiss(); } catch (RuntimeException ignored) { }
		}
		// The MapView is taken through pause, stop and destroy in the usual reverse lifecycle
		// order.
		if (oldLiveMapView != null) {
			try {
				oldLiveMapView.onPause();
				oldLiveMapView.onStop();
				oldLiveMapView.onDestroy();
			} catch (Throwable error) {
				Log.w(TAG, "car live map teardown failed", error);
			}
		}
		if (display != null) display.release();
	}

	/**
	 * Returns null when the live map is switched off or cannot be built, which leaves the overlay
	 * view to draw snapshots or the fallback map.
	 */
	private static MapView createLiveMapView(Context context, Presentation presentation) {
		if (!LIVE_CAR_MAP) return null;
		try {
			// The MapLibre singleton must be set up before a MapView is constructed.
			MapLibre.getInstance(context.getApplicationContext());
			return new MapView(presentation.getContext());
		} catch (Throwable error) {
			Log.w(TAG, "car live map unavailable; using snapshot map", error);
			return null;
		}
	}

	/**
	 * Drives the MapView through create, start and resume, watches touches to pause following, and
	 * loads the style once the map object is ready.
	 */
	private static void startLiveMap(MapView mapView) {
		try {
			mapView.onCreate(null);
			mapView.onStart();
			mapView.onResume();
			// Any finger down on the map stops following and records the time; returning false
			// lets the MapView still handle the gesture.
			mapView.setOnTouchListener((touchedView, motion) -> {
				if (motion != null) {
					int action = motion.getActionMasked();
					if (action == MotionEvent.ACTION_DOWN
						|| action == MotionEvent.ACTION_POINTER_DOWN) {
						synchronized (LOCK) {
							liveFollowEnabled = false;
							liveMapGestureAt = SystemClock.uptimeMillis();
						}
					}
				}
				return false;
			});
			// The map object arrives later on the main thread; gestures are enabled and the logo,
			// attribution and compass are hidden before the style loads.
			mapView.getMapAsync(map -> {
				try {
					map.getUiSettings().setAllGesturesEnabled(true);
					map.getUiSettings().setScrollGesturesEnabled(true);
					map.getUiSettings().setZoomGesturesEnabled(true);
					map.getUiSettings().setRotateGesturesEnabled(true);
					map.getUiSettings().setTiltGesturesEnabled(true);
					map.getUiSettings().setLogoEnabled(false);
					map.getUiSettings().setAttributionEnabled(false);
					map.getUiSettings().setCompassEnabled(false);
					loadLiveStyle(map, mapView);
				} catch (Throwable error) {
					Log.w(TAG, "car live map style failed; using snapshot map", error);
				}
			});
		} catch (Throwable error) {
			Log.w(TAG, "car live map start failed; using snapshot map", error);
		}
	}

	/**
	 * Four combinations: remote or bundled style, each with a day and a night choice.
	 */
	private static String mapStyleUrl() {
		if (useFallbackStyle) {
			return nightMode ? MAP_STYLE_FALLBACK_NIGHT_URL : MAP_STYLE_FALLBACK_URL;
		}
		return nightMode ? MAP_STYLE_NIGHT_URL : MAP_STYLE_URL;
	}

	/**
	 * Loads the current style and, on success, publishes the map and style and resets signatures
	 * so route and hazards are added again to the new style. A 9 s timer switches to the bundled
	 * style if it still has not loaded.
	 */
	private static void loadLiveStyle(MapLibreMap map, MapView view) {
		try {
			map.setStyle(new Style.Builder().fromUri(mapStyleUrl()), style -> {
				synchronized (LOCK) {
					// Ignores a style that arrives after the presentation was replaced or torn
					// down.
					if (liveMapView != view) return;
					liveMap = map;
					liveStyle = style;
					if (nightMode && !useFallbackStyle) applyNightPalette(style);
					// A new style has none of this class's sources, so clearing the signatures
					// makes updateLiveMap add the route and hazards again.
					liveRouteSig = "";
					liveHazardSig = "";
					livePadLeft = -1;
					livePadTop = -1;
					liveReady = true;
				}
				Log.i(TAG, "car live map ready");
				updateLiveMap();
				redraw();
			});
		} catch (Throwable error) {
			Log.w(TAG, "car live map style failed", error);
		}
		// Switch to the bundled style when the remote one has not loaded in time.
		MAIN.postDelayed(() -> {
			// Ready also counts when the view was replaced, so a stale timer does not reload an
			// old map.
			boolean ready;
			synchronized (LOCK) { ready = liveReady || liveMapView != view; }
			// The switch happens at most once, because useFallbackStyle is then true and later
			// timers skip this branch.
			if (!ready && !useFallbackStyle) {
				Log.w(TAG, "car map style slow or failed; switching to fallback style");
				useFallbackStyle = true;
				loadLiveStyle(map, view);
			}
		}, 9000L);
	}

	/**
	 * Recolours every layer of a loaded style by its type and id, checking id keywords in order,
	 * so a fill id containing both "water" and "building" gets the water colour.
	 */
	private static void applyNightPalette(Style style) {
		try {
			for (Layer layer : style.getLayers()) {
				// Ids are lower-cased so the keyword checks ignore case.
				String id = layer.getId() == null ? "" : layer.getId().toLowerCase(Locale.US);
				try {
					// FillExtrusionLayer is tested on its own before FillLayer, so extruded
					// buildings get one flat colour regardless of their id.
					if (layer instanceof BackgroundLayer)
						layer.setProperties(PropertyFactory.backgroundColor("#0b1220"));
					else if (layer instanceof FillExtrusionLayer)
						layer.setProperties(PropertyFactory.fillExtrusionColor("#1f2a40"));
					else if (layer instanceof FillLayer)
						layer.setProperties(PropertyFactory.fillColor(
							id.contains("water") ? "#0c2a45"
							: id.contains("building") ? "#1b2638"
							: (id.contains("park") || id.contains("wood") || id.contains("grass")
								|| id.contains("landcover") || id.contains("landuse")) ? "#10201a" : "#121b2d"));
					else if (layer instanceof LineLayer) {
						// The app's own route lines keep their colours.
						if (id.startsWith("gr-car")) continue;
						layer.setProperties(PropertyFactory.lineColor(
							id.contains("water") ? "#0c2a45"
							: (id.contains("boundary") || id.contains("admin")) ? "#2a3550"
							: id.contains("casing") ? "#0a0f1a"
							: (id.contains("motorway") || id.contains("trunk")) ? "#6b82aa"
							: (id.contains("rail") || id.contains("transit") || id.contains("aeroway")) ? "#243049" : "#4a5c7e"));
					} else if (layer instanceof SymbolLayer)
						layer.setProperties(PropertyFactory.textColor("#e5ecf8"),
							PropertyFactory.textHaloColor("#0b1220"));
				} catch (Throwable layerError) {
					// A layer that rejects the property keeps its original colour.
				}
			}
		} catch (Throwable error) {
			Log.w(TAG, "car night palette failed", error);
		}
	}

	/**
	 * Does nothing when the mode is unchanged; otherwise the new mode affects the next style load
	 * and snapshot style, and a live map reloads its style on the main thread.
	 */
	static void setNightMode(boolean night) {
		if (nightMode == night) return;
		nightMode = night;
		// liveReady is cleared before reloading so the overlay falls back to full drawing until
		// the new style arrives.
		MAIN.post(() -> {
			MapLibreMap map;
			MapView view;
			synchronized (LOCK) {
				map = liveMap;
				view = liveMapView;
				if (map == null || view == null) return;
				liveReady = false;
			}
			loadLiveStyle(map, view);
		});
	}

	static boolean isNightMode() { return nightMode; }

	/**
	 * Main-thread update of the live map: route and hazard sources when their signatures change,
	 * the camera padding, and, when following, a speed- and turn-dependent camera.
	 */
	@SuppressWarnings("unchecked")
	private static void updateLiveMap() {
		MapLibreMap map;
		Style style;
		MapView view;
		List<double[]> points;
		double lat;
		double lng;
		boolean hasLocation;
		Rect safeArea;
		boolean follow;
		double speed;
		double metersToTurn;
		// Copies every input under LOCK and then works on the copies, so map calls never run while
		// holding the lock.
		synchronized (LOCK) {
			if (!liveReady || liveMap == null || liveStyle == null || liveMapView == null) return;
			map = liveMap;
			style = liveStyle;
			view = liveMapView;
			points = new ArrayList<>(ROUTE);
			lat = currentLat;
			lng = currentLng;
			hasLocation = hasCurrentLocation;
			safeArea = visibleArea == null ? null : new Rect(visibleArea);
			// Resume following ten seconds after the last map gesture while navigating.
			if (!liveFollowEnabled && navigationActive && liveMapGestureAt > 0
				&& SystemClock.uptimeMillis() - liveMapGestureAt > 10_000) {
				liveFollowEnabled = true;
			}
			follow = liveFollowEnabled;
			speed = currentSpeedKmh;
			metersToTurn = navigationActive ? distanceMeters : -1;
		}
		try {
			// The camera target snaps onto the route and only the part still ahead is drawn, via
			// fitToRoute.
			if (hasLocation && points.size() >= 2) {
				Object[] fitted = fitToRoute(points, lat, lng);
				lat = ((double[]) fitted[0])[0];
				lng = ((double[]) fitted[0])[1];
				points = (List<double[]>) fitted[1];
			}
			// Only the point count and the first and last points enter the signature; while
			// snapped, the first fitted point moves with the car, so it changes on most location
			// updates.
			String signature = points.size() + ":"
				+ (points.isEmpty() ? ""
				: points.get(0)[0] + "," + points.get(0)[1] + ":"
					+ points.get(points.size() - 1)[0] + "," + points.get(points.size() - 1)[1]);
			if (!signature.equals(liveRouteSig)) {
				liveRouteSig = signature;
				applyLiveRoute(style, points);
			}
			// Hazards are compared by their full coordinate list, since the list is usually short.
			List<double[]> liveHaz;
			synchronized (LOCK) { liveHaz = new ArrayList<>(hazardPts); }
			StringBuilder hazardSig = new StringBuilder().append(liveHaz.size()).append(':');
			for (double[] hazard : liveHaz) hazardSig.append(hazard[0]).append(',').append(hazard[1]).append(';');
			if (!hazardSig.toString().equals(liveHazardSig)) {
				liveHazardSig = hazardSig.toString();
				applyLiveHazards(style, liveHaz);
			}
			// With no known location the camera centres on the route start.
			if (!hasLocation && points.size() >= 2) {
				lat = points.get(0)[0];
				lng = points.get(0)[1];
				hasLocation = true;
			}
			// Nothing to position before the view has been laid out or without any point to centre
			// on.
			if (!hasLocation || view.getHeight() <= 0 || view.getWidth() <= 0) return;
			// Left padding keeps the car clear of host UI on the left, capped at half the width;
			// 35 % top padding moves the target into the lower part of the screen.
			int leftPadding = safeArea == null ? 0
				: Math.max(0, Math.min(safeArea.left, view.getWidth() / 2));
			int topPadding = (int) (view.getHeight() * 0.35f);
			if (leftPadding != livePadLeft || topPadding != livePadTop) {
				livePadLeft = leftPadding;
				livePadTop = topPadding;
				map.setPadding(leftPadding, topPadding, 0, 0);
			}
			// Zoom example: 55 km/h gives 18.4; 100 m before a turn adds 0.6 for 19.0; at 10 km/h
			// and 40 m from a turn, 19.2 + 0.9 = 20.1, under the 20.2 cap.
			if (follow) {
				double bearing = computeBearing(points, lat, lng, hasLocation);
				double zoom;
				if (speed > 100) zoom = 17.2;
				else if (speed > 70) zoom = 17.8;
				else if (speed > 40) zoom = 18.4;
				else if (speed > 12) zoom = 18.9;
				else zoom = 19.2;
				if (metersToTurn >= 0) {
					if (metersToTurn < 60) zoom += 0.9;
					else if (metersToTurn < 150) zoom += 0.6;
					else if (metersToTurn < 300) zoom += 0.3;
				}
				zoom = Math.min(20.2, zoom);
				CameraPosition position = new CameraPosition.Builder()
					.target(new LatLng(lat, lng))
					.zoom(zoom)
					.tilt(55.0)
					.bearing(bearing)
					.padding(leftPadding, topPadding, 0, 0)
					.build();
				long now = SystemClock.uptimeMillis();
				// Rapid successive updates jump; otherwise the camera eases.
				boolean liveCameraStep = now - liveCamAt < 250L;
				liveCamAt = now;
				if (liveCameraStep) {
					map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
				} else {
					map.easeCamera(CameraUpdateFactory.newCameraPosition(position), 1_000, false);
				}
			}
		} catch (Throwable error) {
			Log.w(TAG, "car live map update failed", error);
		}
	}

	/**
	 * Snaps the position onto the nearest route segment (within 120 m) and
	 * returns {snapped position, remaining route from there}.
	 */
	private static Object[] fitToRoute(List<double[]> points, double lat, double lng) {
		// Flat local frame around the car: degrees become metres using 111,320 m times
		// cos(latitude) east and 110,540 m north, with the car at the origin.
		double cosPhi = Math.cos(Math.toRadians(lat));
		double[] segDist = new double[points.size() - 1];
		double[][] segHit = new double[points.size() - 1][];
		double best = Double.MAX_VALUE;
		double[] bestPoint = null;
		int bestIndex = 0;
		for (int i = 0; i < points.size() - 1; i++) {
			double[] a = points.get(i), b = points.get(i + 1);
			// Each segment is projected onto the origin; t is the clamped position along it, so a
			// car beyond an end snaps to that end.
			double ax = (a[1] - lng) * 111_320 * cosPhi, ay = (a[0] - lat) * 110_540;
			double bx = (b[1] - lng) * 111_320 * cosPhi, by = (b[0] - lat) * 110_540;
			double vx = bx - ax, vy = by - ay;
			double len2 = vx * vx + vy * vy;
			// Zero-length segments use t = 0. Example: car 30 m beside the middle of a 100 m
			// segment gives t = 0.5 and distance 30, so it snaps to the midpoint.
			double t = len2 <= 0 ? 0 : Math.max(0, Math.min(1, -(ax * vx + ay * vy) / len2));
			double px = ax + vx * t, py = ay + vy * t;
			double d = Math.sqrt(px * px + py * py);
			segDist[i] = d;
			segHit[i] = new double[] { a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t };
			if (d < best) { best = d; bestPoint = segHit[i]; bestIndex = i; }
		}
		if (bestPoint == null) bestPoint = new double[] { lat, lng };
		double[] snapped;
		List<double[]> clipped = new ArrayList<>();
		// Within 120 m the car moves onto the nearest segment and the route ahead starts there;
		// further away the raw position is kept and the route ahead starts at that segment's first
		// point.
		if (best <= 120) {
			snapped = bestPoint;
			clipped.add(bestPoint);
		} else {
			snapped = new double[] { lat, lng };
			clipped.add(points.get(bestIndex));
		}
		// Every point after the nearest segment's start is kept, so points already passed are left
		// out of the drawn route.
		for (int i = bestIndex + 1; i < points.size(); i++) clipped.add(points.get(i));
		// Guarantees at least two points so a LineString can still be built; callers pass routes
		// of at least two points.
		if (clipped.size() < 2) clipped.add(points.get(points.size() - 1));
		return new Object[] { snapped, clipped };
	}

	/**
	 * Creates the hazard source with a faint halo layer and a solid dot layer the first time, then
	 * only replaces the source data; radii grow with zoom.
	 */
	private static void applyLiveHazards(Style style, List<double[]> liveHaz) {
		try {
			List<Feature> features = new ArrayList<>();
			for (double[] h : liveHaz) features.add(Feature.fromGeometry(Point.fromLngLat(h[1], h[0])));
			FeatureCollection collection = FeatureCollection.fromFeatures(features);
			// The source id starts with gr-car, which applyNightPalette checks for line layers.
			GeoJsonSource source = style.getSourceAs("gr-car-hazards");
			if (source == null) {
				style.addSource(new GeoJsonSource("gr-car-hazards", collection));
				style.addLayer(new CircleLayer("gr-car-hazards-halo", "gr-car-hazards").withProperties(
					PropertyFactory.circleRadius(Expression.interpolate(Expression.exponential(2f), Expression.zoom(),
						Expression.stop(12, 6f), Expression.stop(16, 18f), Expression.stop(18, 40f), Expression.stop(20, 80f))),
					PropertyFactory.circleColor("#dc2626"), PropertyFactory.circleOpacity(0.22f)));
				style.addLayer(new CircleLayer("gr-car-hazards-dot", "gr-car-hazards").withProperties(
					PropertyFactory.circleRadius(Expression.interpolate(Expression.exponential(2f), Expression.zoom(),
						Expression.stop(12, 3f), Expression.stop(16, 7f), Expression.stop(18, 12f), Expression.stop(20, 20f))),
					PropertyFactory.circleColor("#dc2626"), PropertyFactory.circleStrokeColor("#ffffff"),
					PropertyFactory.circleStrokeWidth(3f)));
			} else {
				source.setGeoJson(collection);
			}
		} catch (Throwable hazardError) {
			Log.w(TAG, "car hazard layer failed", hazardError);
		}
	}

	/**
	 * The route is drawn as a white casing under a narrower blue line; the casing is added first
	 * so it sits below. Both widths scale with zoom.
	 */
	private static void applyLiveRoute(Style style, List<double[]> points) {
		GeoJsonSource source = style.getSourceAs("gr-car-route");
		// With fewer than two points an existing source is emptied; if none exists yet nothing is
		// added.
		if (points.size() >= 2) {
			List<Point> coordinates = new ArrayList<>();
			for (double[] point : points) {
				coordinates.add(Point.fromLngLat(point[1], point[0]));
			}
			Feature route = Feature.fromGeometry(LineString.fromLngLats(coordinates));
			if (source == null) {
				style.addSource(new GeoJsonSource("gr-car-route", route));
				style.addLayer(new LineLayer("gr-car-route-casing", "gr-car-route").withProperties(
					PropertyFactory.lineColor("#ffffff"),
					PropertyFactory.lineWidth(Expression.interpolate(Expression.exponential(2f), Expression.zoom(),
						Expression.stop(12, 8f), Expression.stop(16, 16f),
						Expression.stop(18, 28f), Expression.stop(20, 46f))),
					PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round")));
				style.addLayer(new LineLayer("gr-car-route-line", "gr-car-route").withProperties(
					PropertyFactory.lineColor("#168cff"),
					PropertyFactory.lineWidth(Expression.interpolate(Expression.exponential(2f), Expression.zoom(),
						Expression.stop(12, 5f), Expression.stop(16, 10f),
						Expression.stop(18, 20f), Expression.stop(20, 34f))),
					PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round")));
			} else {
				source.setGeoJson(route);
			}
		} else if (source != null) {
			source.setGeoJson(FeatureCollection.fromFeatures(new ArrayList<>()));
		}
	}

	/**
	 * Overlay drawn by CarMapView over the live map: the position chevron, the trip bar when
	 * navigating, the speed widget, hazard chips, the idle search banner and any alert banner, in
	 * that order.
	 */
	@SuppressWarnings("unchecked")
	private static void drawLiveOverlay(Canvas canvas) {
		String destination;
		String text;
		double remaining;
		double stepMeters;
		double eta;
		int maneuverId;
		boolean navigating;
		int hazards;
		double hazardDist;
		String hazardWord;
		double speed;
		double posted;
		String alert;
		String alertBody;
		Rect safeArea;
		boolean showChevron;
		List<double[]> points;
		double lat;
		double lng;
		boolean hasLocation;
		boolean follow;
		MapLibreMap map;
		// Every input is copied under LOCK so a frame is drawn from one consistent state.
		synchronized (LOCK) {
			destination = destinationName;
			text = instruction;
			stepMeters = distanceMeters;
			remaining = remainingMeters;
			eta = etaSeconds;
			maneuverId = maneuverType;
			hazards = hazardCount;
			hazardDist = hazardNearMeters;
			hazardWord = hazardLabel;
			navigating = navigationActive;
			alert = alertTitle;
			alertBody = alertDetail;
			speed = currentSpeedKmh;
			posted = postedSpeedKmh;
			safeArea = visibleArea == null ? null : new Rect(visibleArea);
			showChevron = hasCurrentLocation || ROUTE.size() >= 2;
			points = new ArrayList<>(ROUTE);
			lat = currentLat;
			lng = currentLng;
			hasLocation = hasCurrentLocation;
			follow = liveFollowEnabled;
			map = liveMap;
		}
		int width = canvas.getWidth(), height = canvas.getHeight();
		// With following off the camera may be panned or rotated, so the chevron is placed with
		// the map's own projection.
		if (showChevron && !follow && map != null) {
			// With following off the map may be panned or turned, so the arrow goes where the map
			// shows the car, turned by its heading (as updateLiveMap finds it) less the map's bearing.
			double[] at = hasLocation ? new double[] { lat, lng } : points.get(0);
			// When a location and a route exist, the chevron sits on the snapped point and points
			// along the route still ahead.
			List<double[]> ahead = points;
			if (hasLocation && points.size() >= 2) {
				Object[] fitted = fitToRoute(points, lat, lng);
				at = (double[]) fitted[0];
				ahead = (List<double[]>) fitted[1];
			}
			// Screen position of the car according to the current camera, which may be off-screen
			// after panning.
			PointF pixel = map.getProjection().toScreenLocation(new LatLng(at[0], at[1]));
			drawChevron(canvas, pixel.x, pixel.y,
				computeBearing(ahead, at[0], at[1], true) - map.getCameraPosition().bearing);
		} else if (showChevron) {
			// Centre of the area below the camera's top padding.
			float left = safeArea == null ? 0f : Math.max(0, Math.min(safeArea.left, width / 2));
			// The followed camera places its target at the centre of the area below the top
			// padding. Example: 800 x 480 with no left inset gives x 400 and y 168 + 156 = 324.
			float padTop = 0.35f * height;
			drawChevron(canvas, left + (width - left) / 2f, padTop + (height - padTop) / 2f,
				computeBearingForOverlay(points, lat, lng));
		}
		Rect activeArea = safeArea;
		// The trip bar sits at the bottom; the area for later widgets ends 4 px above it but stays
		// at least 60 px tall.
		if (navigating) {
			float stripTop = drawTripBar(canvas, safeArea, text, stepMeters,
				destination, remaining, eta, maneuverId);
			activeArea = safeArea == null ? new Rect(0, 0, width, height)
				: new Rect(safeArea);
			activeArea.bottom = Math.max(activeArea.top + 60,
				(int) stripTop - 4);
		}
		// The alert banner is drawn last so it stays on top of everything else.
		drawSpeedWidget(canvas, activeArea, speed, posted);
		drawInfoChips(canvas, activeArea, null, navigating, hazards,
			hazardDist, hazardWord, posted > 0);
		if (!navigating) drawIdleSearchBanner(canvas, safeArea);
		if (!alert.isEmpty()) drawAlertBanner(canvas, alert, alertBody, safeArea);
	}

	/**
	 * Bottom strip with maneuver glyph, step distance and instruction on the first line, and
	 * destination with time, arrival clock and distance on the second; returns its top edge so the
	 * caller can stack widgets above.
	 */
	private static float drawTripBar(Canvas canvas, Rect safeArea,
			String fullInstruction, double currentStepMeters, String destination,
			double tripMeters, double totalEtaSeconds, int maneuver) {
		int width = canvas.getWidth(), height = canvas.getHeight();
		// Scale grows with width from 1 at 800 px up to 1.5 at 1200 px and wider.
		float scale = Math.max(1f, Math.min(1.5f, width / 800f));
		float left = (safeArea != null ? safeArea.left : 0) + 12;
		float right = (safeArea != null ? safeArea.right : width) - 12;
		float bottom = (safeArea != null ? safeArea.bottom : height) - 10;
		float stripHeight = 70f * scale;
		float top = bottom - stripHeight;
		RectF bar = new RectF(left, top, right, bottom);
		Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);

		shadow.setColor(Color.argb(238, 20, 24, 30));
		canvas.drawRoundRect(bar, 18 * scale, 18 * scale, shadow);
		float cx = left + 30 * scale, cy = top + stripHeight / 2f;
		drawManeuverGlyph(canvas, cx, cy, maneuver);

		float contentLeft = left + 62 * scale;
		float contentRight = right - 14 * scale;
		float contentWidth = contentRight - contentLeft;
		TextPaint title = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		title.setColor(Color.WHITE);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setTextSize(21f * scale);
		TextPaint info = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		info.setColor(Color.rgb(205, 212, 224));
		info.setTextSize(16f * scale);
		String mainText = fullInstruction == null || fullInstruction.trim().isEmpty()
			? "Follow the route" : fullInstruction.trim();
		// Any non-negative step distance is prefixed, e.g. "240 m · Turn left".
		if (currentStepMeters >= 0) mainText = fmtMeters(currentStepMeters) + " \u00b7 " + mainText;
		long eta = Math.max(0, Math.round(totalEtaSeconds));
		// Minutes are rounded up with at least 1; e.g. 61 s shows "2 min" and an arrival clock 61
		// s from now in the device time zone.
		String remaining = eta <= 0 ? "" : Math.max(1, (eta + 59) / 60) + " min";
		String arrival = eta <= 0 ? "" : new SimpleDateFormat("HH:mm", Locale.US)
			.format(new Date(System.currentTimeMillis() + eta * 1000L));
		String timing = (remaining.isEmpty() ? "" : (remaining + " \u00b7 " + arrival + " \u00b7 "))
			+ formatKilometers(tripMeters);
		// The placeholder destination name is not shown.
		String dest = destination == null || destination.trim().isEmpty()
			|| destination.equals("Selected destination") ? "" : "To " + destination.trim();
		float rightSide = info.measureText(timing);
		CharSequence topLine = TextUtils.ellipsize(mainText, title,
			contentWidth, TextUtils.TruncateAt.END);
		canvas.drawText(topLine.toString(), contentLeft, top + 29 * scale, title);
		TextPaint bright = new TextPaint(info);
		bright.setColor(Color.WHITE);
		bright.setTypeface(Typeface.DEFAULT_BOLD);
		canvas.drawText(timing, right - 14 * scale - rightSide, top + 56 * scale, bright);
		if (!dest.isEmpty()) {
			// The destination gets only the width left of the timing text and is dropped when
			// under 60 px.
			float availableForDestination = contentWidth - rightSide - 16f * scale;
			if (availableForDestination > 60) {
				CharSequence destinationLine = TextUtils.ellipsize(dest, info,
					availableForDestination, TextUtils.TruncateAt.END);
				canvas.drawText(destinationLine.toString(), contentLeft, top + 56 * scale, info);
			}
		}
		return top;
	}

	/**
	 * Clears references to a surface the host no longer accepts, drops the snapshot, bumps the
	 * generation so pending snapshots are discarded, and schedules a re-registration.
	 */
	private static void handleDeadSurface(Surface deadSurface) {
		synchronized (LOCK) {
			if (carSurface == deadSurface) {
				carSurface = null;
			}
			if (surface != null && surface.getSurface() == deadSurface) {
				surface = null;
			}
			mapBitmap = null;
			mapSnapshot = null;
			snapshotPending = false;
			mapGeneration++;
			deadSurfaceCount++;
		}
		scheduleSurfaceReinstall();
	}

	/**
	 * Queues at most one re-registration. Example: the last one 500 ms ago gives a delay of 1500
	 * ms; more than 2 s ago runs at once.
	 */
	private static void scheduleSurfaceReinstall() {
		long delay;
		synchronized (LOCK) {
			if (surfaceReinstallPending) return;
			// At most one re-registration every two seconds.
			delay = Math.max(0, 2_000 - (SystemClock.uptimeMillis() - lastReinstallAt));
			surfaceReinstallPending = true;
		}
		// On the main thread it gives up if a surface arrived meanwhile or the callback context
		// was cleared.
		MAIN.postDelayed(() -> {
			CarContext carContext;
			SurfaceCallback callback;
			synchronized (LOCK) {
				surfaceReinstallPending = false;
				if (surface != null) return;
				if (surfaceContext == null || surfaceCallback == null) return;
				lastReinstallAt = SystemClock.uptimeMillis();
				carContext = surfaceContext;
				callback = surfaceCallback;
			}
			Log.w(TAG, "car surface abandoned by host; re-registering surface callback"
				+ " (count=" + deadSurfaceCount + ")");
			try {
				AppManager appManager = carContext.getCarService(AppManager.class);
				// Re-registers by clearing and then setting the same callback; failures are only
				// logged.
				appManager.setSurfaceCallback(null);
				appManager.setSurfaceCallback(callback);
			} catch (RuntimeException error) {
				Log.w(TAG, "car surface re-register failed", error);
			}
		}, delay);
	}

	/**
	 * Registers one callback forwarding surface, visible-area and stable-area events to the static
	 * handlers; the context is kept for alerts, dismissals and re-registration.
	 */
	static void installSurface(CarContext context) {
		synchronized (LOCK) {
			surfaceContext = context;
		}
		surfaceCallback = new SurfaceCallback() {
			@Override public void onSurfaceAvailable(SurfaceContainer container) {
				GuardRouteAutoState.onSurfaceAvailable(container);
			}
			@Override public void onSurfaceDestroyed(SurfaceContainer container) {
				GuardRouteAutoState.onSurfaceDestroyed(container);
			}
			@Override public void onVisibleAreaChanged(Rect visibleArea) {
				Log.i(TAG, "car onVisibleAreaChanged " + visibleArea);
				GuardRouteAutoState.setVisibleArea(visibleArea);
			}
			// The stable area is only logged; layout uses the visible area alone.
			@Override public void onStableAreaChanged(Rect stableArea) {
				Log.i(TAG, "car onStableAreaChanged " + stableArea);
			}
		};
		try {
			AppManager appManager = context.getCarService(AppManager.class);
			appManager.setSurfaceCallback(surfaceCallback);
		} catch (RuntimeException error) {
			Log.w(TAG, "car surface callback registration failed", error);
		}
	}

	/**
	 * Posts the host call to the main thread; a failure means the callback was already gone and is
	 * only logged.
	 */
	private static void clearSurfaceCallback(CarContext context,
			SurfaceCallback callback) {
		if (context == null || callback == null) {
			return;
		}
		MAIN.post(() -> {
			try {
				context.getCarService(AppManager.class).setSurfaceCallback(null);
			} catch (RuntimeException error) {
				Log.i(TAG, "car surface callback already detached");
			}
		});
	}

	/**
	 * Reloads route, active flag and destination when preferences hold a different signature than
	 * last loaded, then notifies the NavigationManager if the active state changed.
	 */
	static void reloadPersistedState() {
		Context context;
		synchronized (LOCK) { context = appContext; }
		if (context == null) return;
		// Read before taking LOCK; the comparison and reload happen under it.
		String signature = persistedSignature(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
		boolean wasActive;
		boolean nowActive;
		NavigationManager manager;
		synchronized (LOCK) {
			// Unchanged preferences return here, so calling it on every attach is cheap.
			if (signature.equals(persistedSignature)) return;
			wasActive = navigationActive;
			loadLocked(context);
			nowActive = navigationActive;
			manager = navigationManager;
			persistedSignature = signature;
			mapBitmap = null;
			mapSnapshot = null;
			snapshotPending = false;
			mapGeneration++;
		}
		// Start or end is sent only when the active flag actually changed, so a reload with the
		// same state sends nothing.
		if (manager != null && nowActive && !wasActive) {
			navigationStarted(manager);
		} else if (manager != null && !nowActive && wasActive) {
			navigationEnded(manager);
		}
	}

	/**
	 * Copies the list reference by reference into a new list and asks the live map to refresh; the
	 * overlay bars are not redrawn here.
	 */
	static void setHazards(List<double[]> points) {
		synchronized (LOCK) {
			hazardPts = points == null ? new ArrayList<double[]>() : new ArrayList<>(points);
		}
		MAIN.post(GuardRouteAutoState::updateLiveMap);
	}

	/**
	 * Stores the step after the current one; blank clears it and uses the straight maneuver. The
	 * display is refreshed only when text or maneuver changed.
	 */
	static void setThen(String then, String thenSign) {
		boolean changed;
		synchronized (LOCK) {
			String nextThen = then == null ? "" : then.trim();
			int nextManeuver = nextThen.isEmpty() ? Maneuver.TYPE_STRAIGHT
				: maneuverType(thenSign);
			changed = !nextThen.equals(thenInstruction) || nextManeuver != thenManeuver;
			thenInstruction = nextThen;
			thenManeuver = nextManeuver;
		}
		if (changed) invalidate();
	}

	/**
	 * Between guidance updates the phone sends road, speed, limit and hazards here; driveInfoAt
	 * stamps the time so drawInfoChips shows idle hazard chips for 8 s after it.
	 */
	static void setDriveInfo(String road, double speedKmh, double postedLimitKmh,
			int hazards, double nearestHazardMeters, String label) {
		synchronized (LOCK) {
			// While navigating, guidance owns the road and hazard fields.
			if (!navigationActive) {
				roadName = road == null ? "" : road.trim();
				hazardCount = hazards;
				hazardNearMeters = Double.isFinite(nearestHazardMeters) ? nearestHazardMeters : -1;
				hazardLabel = label == null ? "" : label.trim();
			}
			// An invalid speed keeps the previous value, but the posted limit is always replaced,
			// becoming -1 when invalid.
			if (Double.isFinite(speedKmh) && speedKmh >= 0) {
				currentSpeedKmh = speedKmh;
			}
			postedSpeedKmh = Double.isFinite(postedLimitKmh) && postedLimitKmh > 0
				? postedLimitKmh : -1;
		}
		driveInfoAt = SystemClock.elapsedRealtime();
		redraw();
	}

	/**
	 * Applies whether or not navigation is active; negative counts become 0.
	 */
	static void setHazardSummary(int count, double nearestHazardMeters, String label) {
		synchronized (LOCK) {
			hazardCount = Math.max(0, count);
			hazardNearMeters = Double.isFinite(nearestHazardMeters) ? nearestHazardMeters : -1;
			hazardLabel = label == null ? "" : label.trim();
		}
		invalidate();
	}

	static void setAlert(String title, String detail) {
		setAlert(title, detail, false, "");
	}

	/**
	 * Stores an alert and decides whether to pop it up on the host; repeated identical calls
	 * return early without any redraw.
	 */
	static void setAlert(String title, String detail,
			boolean canCallResponder, String phone) {
		final String nextTitle = title == null ? "" : title.trim();
		final String nextDetail = detail == null ? "" : detail.trim();
		final String nextPhone = sanitizePhone(phone);
		// Calling the responder needs the flag, a non-fleet app and a phone number that still has
		// digits after sanitising.
		final boolean nextCallMode = canCallResponder && !isFleetApp()
			&& !nextPhone.isEmpty();
		synchronized (LOCK) {
			if (nextTitle.equals(alertTitle) && nextDetail.equals(alertDetail)
				&& nextCallMode == responderCallEnabled
				&& nextPhone.equals(responderPhone)) {
				return;
			}
			alertTitle = nextTitle;
			alertDetail = nextDetail;
			responderCallEnabled = nextCallMode;
			responderPhone = nextPhone;
		}
		Log.i(TAG, "car alert: " + (nextTitle.isEmpty() ? "cleared" : nextTitle));
		// The pop-up key includes the call mode, so the same alert switching between view and call
		// pops up again.
		final String popupKey = nextTitle + "|" + nextDetail + "|"
			+ (nextCallMode ? "call" : "view");
		final boolean newEpisode;
		synchronized (LOCK) {
			// An empty title clears the key, so the same alert shown again later counts as a new
			// episode.
			newEpisode = !nextTitle.isEmpty() && !popupKey.equals(lastPopupKey);
			lastPopupKey = nextTitle.isEmpty() ? "" : popupKey;
		}
		// New alerts pop up and a cleared alert dismisses the pop-up; a repeat of the current key
		// does neither.
		if (newEpisode) {
			MAIN.post(() -> showSosPopup(nextTitle, nextDetail));
		} else if (nextTitle.isEmpty()) {
			MAIN.post(GuardRouteAutoState::dismissSosPopup);
		}
		invalidate();
	}

	static boolean hasAlert() {
		synchronized (LOCK) {
			return !alertTitle.isEmpty();
		}
	}

	static String currentAlertTitle() {
		synchronized (LOCK) { return alertTitle; }
	}

	static String currentAlertDetail() {
		synchronized (LOCK) { return alertDetail; }
	}

	static boolean canCallResponder() {
		synchronized (LOCK) { return responderCallEnabled; }
	}

	private static String responderPhone() {
		synchronized (LOCK) {
			return responderPhone;
		}
	}

	/**
	 * Keeps only digits and plus signs; e.g. "(012) 34-56" becomes "0123456".
	 */
	private static String sanitizePhone(String raw) {
		return raw == null ? "" : raw.replaceAll("[^+0-9]", "");
	}

	/**
	 * Compares the package name with the fleet variant's package id; false before initialize.
	 */
	static boolean isFleetApp() {
		Context context;
		synchronized (LOCK) { context = appContext; }
		return context != null
			&& "za.co.calvetra.fleet".equals(context.getPackageName());
	}

	/**
	 * Dials the responder itself; any other action is first offered to MainActivity, and only if
	 * that returns false is the activity launched with the action as an extra.
	 */
	static void runCarAction(String action) {
		if ("callResponder".equals(action)) {
			dialResponder();
			return;
		}
		if (MainActivity.runCarAction(action)) return;
		Context context;
		synchronized (LOCK) { context = appContext; }
		if (context == null) return;
		// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity context
		// such as the application context.
		try {
			context.startActivity(new Intent(context, MainActivity.class)
				.setAction("za.co.calvetra.fleet.CAR_ACTION")
				.putExtra("carAction", action)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (RuntimeException error) {
			Log.w(TAG, "car action could not reach the phone app: " + action, error);
		}
	}

	/**
	 * Opens the dialer with the number filled in; ACTION_DIAL does not place the call itself.
	 */
	private static void dialResponder() {
		final Context context;
		final String phone;
		synchronized (LOCK) {
			context = appContext;
			phone = responderCallEnabled ? responderPhone : "";
		}
		// Checks call mode again at click time, so a cleared alert or a fleet build cannot dial.
		if (context == null || phone.isEmpty() || isFleetApp()) return;
		try {
			context.startActivity(new Intent(
					Intent.ACTION_DIAL, Uri.parse("tel:" + phone))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (RuntimeException error) {
			Log.w(TAG, "responder dialer could not be opened", error);
		}
	}

	/**
	 * Shows a host alert with a title, subtitle, a main action and a dismiss action, timing out
	 * after 10 s; without a registered car context it does nothing.
	 */
	private static void showSosPopup(final String title, final String detail) {
		CarContext ctx;
		synchronized (LOCK) { ctx = surfaceContext; }
		if (ctx == null) return;
		try {
			// Alerts need Car App API level 5.
			if (ctx.getCarAppApiLevel() < 5) return;
			// Main action by mode: call the responder, navigate in the fleet app, or recenter the
			// map otherwise.
			final boolean callMode = canCallResponder();
			final Action call = new Action.Builder().setTitle(
					callMode ? "Call responder" : (isFleetApp() ? "Navigate" : "View"))
				.setOnClickListener(() -> runCarAction(callMode ? "callResponder"
					: (isFleetApp() ? "fleetNavigate" : "recenter")))
				.build();
			final Action dismiss = new Action.Builder().setTitle("Dismiss")
				.setOnClickListener(() -> { }).build();
			// A fixed id means a newer alert replaces the earlier pop-up and dismissSosPopup can
			// remove it.
			Alert pop = new Alert.Builder(SOS_ALERT_ID,
					new CarText.Builder(title).build(), 10_000L)
				.setSubtitle(new CarText.Builder(
					detail.isEmpty() ? "Active Guard Route alert" : detail)
					.build())
				.addAction(call).addAction(dismiss)
				.setCallback(new AlertCallback() {
					@Override public void onCancel(int reason) { }
					@Override public void onDismiss() { }
				}).build();
			ctx.getCarService(AppManager.class).showAlert(pop);
			Log.i(TAG, "car SOS pop-up shown");
		} catch (Throwable popupFailure) {
			Log.w(TAG, "car SOS pop-up unavailable", popupFailure);
		}
	}

	/**
	 * Dismisses the alert shown by showSosPopup; errors are ignored.
	 */
	private static void dismissSosPopup() {
		CarContext ctx;
		synchronized (LOCK) { ctx = surfaceContext; }
		if (ctx == null) return;
		try {
			ctx.getCarService(AppManager.class).dismissAlert(SOS_ALERT_ID);
		} catch (Throwable ignore) {
		}
	}

	/**
	 * Stores a copy so later changes to the host's Rect do not affect layout; null means the whole
	 * surface is usable.
	 */
	static void setVisibleArea(Rect newVisibleArea) {
		synchronized (LOCK) {
			visibleArea = newVisibleArea == null ? null : new Rect(newVisibleArea);
		}
		redraw();
	}

	/**
	 * Destination estimate from the remaining distance and the same ETA the trip uses.
	 */
	static TravelEstimate destinationEstimate() {
		synchronized (LOCK) { return estimate(remainingMeters, etaSeconds); }
	}

	/**
	 * Bearing in degrees clockwise from north from the car (or the route start) towards the first
	 * route point at least 45 m away, or the last point if none is.
	 */
	private static double computeBearing(List<double[]> points, double lat, double lng, boolean hasLocation) {
		// With no route to follow, the smoothed driving heading is used, or north when none is
		// known yet.
		if (points == null || points.size() < 2) {
			synchronized (LOCK) { return Double.isFinite(driveHeading) ? driveHeading : 0; }
		}
		double fromLat = hasLocation ? lat : points.get(0)[0];
		double fromLng = hasLocation ? lng : points.get(0)[1];
		// Aim at the first route point at least 45 m away.
		double[] target = points.get(points.size() - 1);
		// The scan starts at the first point in the list; callers pass the fitted route ahead,
		// which begins at the car, so the target lies ahead of it.
		for (double[] point : points) {
			if (distanceMeters(fromLat, fromLng, point[0], point[1]) >= 45) {
				target = point;
				break;
			}
		}
		double lat1 = Math.toRadians(fromLat);
		double lat2 = Math.toRadians(target[0]);
		double dLng = Math.toRadians(target[1] - fromLng);
		double y = Math.sin(dLng) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2)
			- Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
		double bearing = Math.toDegrees(Math.atan2(y, x));
		return Double.isFinite(bearing) ? (bearing + 360) % 360 : 0;
	}

	/**
	 * Full drawing when the live map is not ready: a snapshot with route overlay or the grid
	 * fallback map, then speed, search banner and alert, then a throttled request for a fresh
	 * snapshot.
	 */
	private static void drawMapContent(Canvas canvas) {
		final List<double[]> points;
		final double lat;
		final double lng;
		final boolean hasLocation;
		final Bitmap snapshotBitmap;
		final MapSnapshot snapshot;
		final double speed;
		final double posted;
		final String title;
		final String detail;
		final Rect safeArea;
		final boolean navigating;
		synchronized (LOCK) {
			points = new ArrayList<>(ROUTE);
			lat = currentLat;
			lng = currentLng;
			hasLocation = hasCurrentLocation;
			snapshotBitmap = mapBitmap;
			snapshot = mapSnapshot;
			navigating = navigationActive;
			title = alertTitle;
			detail = alertDetail;
			speed = currentSpeedKmh;
			posted = postedSpeedKmh;
			safeArea = visibleArea == null ? null : new Rect(visibleArea);
		}
		// A snapshot is used only when both bitmap and snapshot object are present, since pixel
		// projection needs the snapshot.
		if (snapshotBitmap != null && snapshot != null) {
			Rect bounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
			canvas.drawBitmap(snapshotBitmap, null, bounds, null);
			drawRouteOnSnapshot(canvas, snapshotBitmap, snapshot, points, lat, lng, hasLocation);
		} else {
			drawFallbackMap(canvas, points, lat, lng, hasLocation,
				computeBearing(points, lat, lng, hasLocation));
		}
		drawSpeedWidget(canvas, safeArea, speed, posted);
		if (!navigating) drawIdleSearchBanner(canvas, safeArea);
		if (!title.isEmpty()) {
			drawAlertBanner(canvas, title, detail, safeArea);
		}
		// Requested for a location alone or for a route; requestMapSnapshot itself decides whether
		// a new one is due.
		if (hasLocation || points.size() >= 2) {
			requestMapSnapshot(points, hasLocation ? lat : points.get(0)[0],
				hasLocation ? lng : points.get(0)[1], canvas.getWidth(), canvas.getHeight());
		}
	}

	/**
	 * Tries a hardware canvas first on API 26 and above; a refusal switches lockMode permanently
	 * to the software canvas.
	 */
	private static Canvas lockCarCanvas(Surface target) {
		if (lockMode == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				Canvas canvas = target.lockHardwareCanvas();
				if (canvas != null) {
					return canvas;
				}
			} catch (IllegalArgumentException | IllegalStateException error) {
				Log.w(TAG, "car lockHardwareCanvas refused, falling back to lockCanvas: " + error);
				lockMode = 1;
			}
		}
		return target.lockCanvas(null);
	}

	/**
	 * Draws straight onto the host surface when no ready live map is showing, using the same map
	 * and widgets as drawMapContent but without the search banner.
	 */
	private static void drawSurface() {
		synchronized (LOCK) {
			// The live map presentation owns the surface, so direct drawing would fight it.
			if (liveMapView != null && carPresentation != null && liveReady) {
				return;
			}
		}
		String title;
		String detail;
		double speed;
		double posted;
		Rect safeArea;
		SurfaceContainer container;
		Surface target;
		List<double[]> points;
		double lat;
		double lng;
		boolean hasLocation;
		Bitmap snapshotBitmap;
		MapSnapshot snapshot;
		synchronized (LOCK) {
			title = alertTitle;
			detail = alertDetail;
			speed = currentSpeedKmh;
			posted = postedSpeedKmh;
			safeArea = visibleArea == null ? null : new Rect(visibleArea);
			container = surface;
			target = carSurface;
			points = new ArrayList<>(ROUTE);
			lat = currentLat;
			lng = currentLng;
			hasLocation = hasCurrentLocation;
			snapshotBitmap = mapBitmap;
			snapshot = mapSnapshot;
		}
		if (container == null || target == null) return;
		Canvas canvas = null;
		int width = 0;
		int height = 0;
		try {
			// An invalid surface is skipped without touching the dead-surface recovery.
			if (!target.isValid()) return;
			canvas = lockCarCanvas(target);
			if (canvas == null) return;
			width = canvas.getWidth();
			height = canvas.getHeight();
			if (snapshotBitmap != null && snapshot != null) {
				canvas.drawBitmap(snapshotBitmap, null, new Rect(0, 0, width, height), null);
				drawRouteOnSnapshot(canvas, snapshotBitmap, snapshot, points, lat, lng, hasLocation);
			} else {
				drawFallbackMap(canvas, points, lat, lng, hasLocation,
					computeBearing(points, lat, lng, hasLocation));
			}
			drawSpeedWidget(canvas, safeArea, speed, posted);
			if (!title.isEmpty()) {
				drawAlertBanner(canvas, title, detail, safeArea);
			}
		} catch (IllegalArgumentException deadSurface) {
			// The host abandoned the surface; register the callback again.
			Log.w(TAG, "car surface dead (NO_INIT): " + deadSurface);
			handleDeadSurface(target);
			return;
		} catch (RuntimeException transientFailure) {
			Log.w(TAG, "Ignoring transient car surface draw failure", transientFailure);
		} finally {
			// The canvas is posted even after a failed draw, since a locked canvas that is never
			// posted blocks later locks.
			if (canvas != null) {
				try {
					target.unlockCanvasAndPost(canvas);
				} catch (RuntimeException unlockFailure) {
					Log.w(TAG, "Ignoring car surface unlock failure", unlockFailure);
				}
			}
		}
		// Only a route triggers a snapshot here, and only after a frame gave real dimensions.
		if (points.size() >= 2 && width > 0 && height > 0) {
			requestMapSnapshot(points, hasLocation ? lat : points.get(0)[0],
				hasLocation ? lng : points.get(0)[1], width, height);
		}
	}

	/**
	 * Decides whether a new snapshot is due and, if so, marks one pending and posts its start to
	 * the main thread.
	 */
	private static void requestMapSnapshot(List<double[]> points, double lat, double lng,
			int width, int height) {
		long now = SystemClock.uptimeMillis();
		Context context;
		long generation;
		synchronized (LOCK) {
			// One at a time, only with a surface and context, and not during a failure backoff.
			if (snapshotPending || surface == null || appContext == null) return;
			if (now < snapFailedUntil) return;
			// Keep a recent snapshot while the car is still near its centre.
			if (mapBitmap != null && snapValid
				&& distanceMeters(snapLat, snapLng, lat, lng) < SNAP_REFRESH_METERS
				&& now - lastSnapAt < SNAP_MAX_AGE_MS
				|| now - lastSnapAt < SNAP_MIN_INTERVAL_MS) {
				return;
			}
			// Example for the rule above: a snapshot 5 s old taken 20 m away is kept; 40 m away a
			// new one is taken; anything under 3 s old is always kept.
			context = appContext;
			generation = mapGeneration;
			// Pending flag and time are set under LOCK before posting, so a second draw in the
			// meantime cannot start another snapshot.
			snapshotPending = true;
			lastSnapAt = now;
		}
		// If the main queue rejects the post, the pending flag is undone and a 15 s backoff
		// applies.
		if (!MAIN.post(() -> startMapSnapshot(context, points, lat, lng, width, height, generation))) {
			synchronized (LOCK) {
				snapshotPending = false;
				snapFailedUntil = SystemClock.uptimeMillis() + 15_000L;
			}
		}
	}

	/**
	 * Runs the snapshotter on the main thread, checking first that the request still matches the
	 * current surface generation.
	 */
	private static void startMapSnapshot(Context context, List<double[]> points, double lat,
			double lng, int width, int height, long generation) {
		// Re-posts itself when called off the main thread, as the snapshotter is created and
		// started here.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			MAIN.post(() -> startMapSnapshot(context, points, lat, lng, width, height, generation));
			return;
		}
		// A surface change since the request makes it stale; the pending flag is cleared so a new
		// request can start.
		synchronized (LOCK) {
			if (!snapshotPending || generation != mapGeneration || surface == null) {
				snapshotPending = false;
				return;
			}
		}
		try {
			MapLibre.getInstance(context);
			double bearing = computeBearing(points, lat, lng, true);
			// North-up is not used: the snapshot is turned to the route bearing at zoom 16 with no
			// tilt, matching the rotation used by the fallback map.
			MapSnapshotter.Options options = new MapSnapshotter.Options(width, height)
				.withStyleBuilder(new Style.Builder().fromUri(mapStyleUrl()))
				.withLogo(false)
				.withCameraPosition(new CameraPosition.Builder()
					.target(new LatLng(lat, lng))
					.zoom(16.0)
					.bearing(bearing)
					.tilt(0.0)
					.build());
			MapSnapshotter snapshotter = new MapSnapshotter(context, options);
			synchronized (LOCK) {
				mapSnapshotter = snapshotter;
			}
			// The result is kept only if the surface generation is unchanged, and its centre is
			// recorded for the 35 m reuse rule.
			snapshotter.start(snapshot -> {
				synchronized (LOCK) {
					snapshotPending = false;
					mapSnapshotter = null;
					// Drop snapshots taken for a surface that has since changed.
					if (generation == mapGeneration && surface != null) {
						mapSnapshot = snapshot;
						mapBitmap = snapshot.getBitmap();
						snapLat = lat;
						snapLng = lng;
						snapValid = true;
					}
				}
				Log.i(TAG, "car map snapshot ready");
				redraw();
			}, error -> {
				// A failure backs off 15 s; a renderer that cannot even start backs off 60 s.
				Log.w(TAG, "Car map snapshot failed: " + error);
				synchronized (LOCK) {
					snapshotPending = false;
					mapSnapshotter = null;
					snapFailedUntil = SystemClock.uptimeMillis() + 15_000L;
				}
			});
		} catch (RuntimeException error) {
			Log.w(TAG, "Car map renderer could not start; using native map", error);
			synchronized (LOCK) {
				snapshotPending = false;
				mapSnapshotter = null;
				snapFailedUntil = SystemClock.uptimeMillis() + 60_000L;
			}
		}
	}

	/**
	 * Draws the route over a snapshot using its own projection, scaling snapshot pixels to canvas
	 * pixels; e.g. a 400 px wide bitmap on an 800 px canvas doubles every x.
	 */
	private static void drawRouteOnSnapshot(Canvas canvas, Bitmap bitmap, MapSnapshot snapshot,
			List<double[]> points, double lat, double lng, boolean hasLocation) {
		try {
			float scaleX = (float) canvas.getWidth() / Math.max(1, bitmap.getWidth());
			float scaleY = (float) canvas.getHeight() / Math.max(1, bitmap.getHeight());
			if (points.size() >= 2) {
				Path route = new Path();
				for (int i = 0; i < points.size(); i++) {
					PointF pixel = snapshot.pixelForLatLng(new LatLng(points.get(i)[0], points.get(i)[1]));
					if (i == 0) route.moveTo(pixel.x * scaleX, pixel.y * scaleY);
					else route.lineTo(pixel.x * scaleX, pixel.y * scaleY);
				}
				Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
				shadow.setStyle(Paint.Style.STROKE);
				shadow.setStrokeWidth(12);
				shadow.setStrokeCap(Paint.Cap.ROUND);
				shadow.setStrokeJoin(Paint.Join.ROUND);
				shadow.setColor(Color.WHITE);
				canvas.drawPath(route, shadow);
				Paint line = new Paint(shadow);
				line.setStrokeWidth(7);
				line.setColor(Color.rgb(22, 140, 255));
				canvas.drawPath(route, line);
			}
			if (hasLocation) {
				PointF pixel = snapshot.pixelForLatLng(new LatLng(lat, lng));
				drawChevron(canvas, pixel.x * scaleX, pixel.y * scaleY,
					computeBearingForOverlay(points, lat, lng));
			}
		} catch (RuntimeException error) {
			Log.w(TAG, "Ignoring car route overlay failure", error);
		}
	}

	/**
	 * Drawn map without tiles: black background, logo when there is no route, a grid rotated by
	 * the bearing, and the route projected in metres around the car.
	 */
	private static void drawFallbackMap(Canvas canvas, List<double[]> points,
			double lat, double lng, boolean hasLocation, double bearing) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		canvas.drawColor(Color.BLACK);
		// With no route to show, a logo is drawn at 38 % of the height.
		if (points.size() < 2) {
			Bitmap logo;
			synchronized (LOCK) { logo = guardRouteLogo; }
			if (logo != null && !logo.isRecycled() && logo.getWidth() > 0
				&& logo.getHeight() > 0) {
				// Logo width is the smaller of 520 px and 72 % of the width; height follows its
				// aspect ratio up to 120 px.
				float target = Math.min(520f, width * 0.72f);
				float targetHeight = Math.min(120f,
					logo.getHeight() * target / logo.getWidth());
				float left = (width - target) / 2f;
				float top = height * 0.38f - targetHeight / 2f;
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
				canvas.drawBitmap(logo, null,
					new RectF(left, top, left + target, top + targetHeight), paint);
			}
		}
		// Centre of projection is the car, else the route start, else latitude and longitude 0.
		double centerLat = hasLocation ? lat : points.isEmpty() ? 0 : points.get(0)[0];
		double centerLng = hasLocation ? lng : points.isEmpty() ? 0 : points.get(0)[1];
		double cosLat = Math.cos(Math.toRadians(centerLat));
		double radians = Math.toRadians(bearing);
		double cos = Math.cos(radians);
		double sin = Math.sin(radians);
		// The car anchor sits at 72 % of the height so most of the view shows the road ahead.
		float cx = width / 2f;
		float cy = height * 0.72f;
		// Pixels per metre; e.g. a 700 px tall canvas shows 1 px per metre and the ±3 km grid
		// reaches far beyond the view.
		float scale = height / 700f;
		Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
		grid.setColor(Color.rgb(36, 52, 80));
		grid.setStrokeWidth(2);
		// Sixty-one lines each way at 100 m spacing, each 6 km long and rotated like the route.
		for (int i = -30; i <= 30; i++) {
			double value = i * 100.0;
			canvas.drawLine(projectX(value, -3000, cos, sin, scale, cx),
				projectY(value, -3000, cos, sin, scale, cy),
				projectX(value, 3000, cos, sin, scale, cx),
				projectY(value, 3000, cos, sin, scale, cy), grid);
			canvas.drawLine(projectX(-3000, value, cos, sin, scale, cx),
				projectY(-3000, value, cos, sin, scale, cy),
				projectX(3000, value, cos, sin, scale, cx),
				projectY(3000, value, cos, sin, scale, cy), grid);
		}
		if (points.size() >= 2) {
			Path route = new Path();
			for (int i = 0; i < points.size(); i++) {
				// Equirectangular approximation: longitude difference times radius and
				// cos(latitude) east, latitude difference times radius north.
				double east = Math.toRadians(points.get(i)[1] - centerLng)
					* EARTH_RADIUS_M * cosLat;
				double north = EARTH_RADIUS_M
					* Math.toRadians(points.get(i)[0] - centerLat);
				float x = projectX(east, north, cos, sin, scale, cx);
				float y = projectY(east, north, cos, sin, scale, cy);
				if (i == 0) route.moveTo(x, y);
				else route.lineTo(x, y);
			}
			Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
			shadow.setStyle(Paint.Style.STROKE);
			shadow.setStrokeWidth(12);
			shadow.setStrokeCap(Paint.Cap.ROUND);
			shadow.setStrokeJoin(Paint.Join.ROUND);
			shadow.setColor(Color.WHITE);
			canvas.drawPath(route, shadow);
			Paint line = new Paint(shadow);
			line.setStrokeWidth(7);
			line.setColor(Color.rgb(22, 140, 255));
			canvas.drawPath(route, line);
		}
		// Drawn pointing up because the whole projection is already rotated so the bearing points
		// up.
		if (hasLocation) drawChevron(canvas, cx, cy, 0);
	}

	/**
	 * Draws a filled circle with a white ring at the snapshot position of the given point,
	 * skipping points more than 80 px outside the canvas.
	 */
	private static void drawVehicle(Canvas canvas, MapSnapshot snapshot, double lat, double lng) {
		try {
			PointF pixel = snapshot.pixelForLatLng(new LatLng(lat, lng));
			if (pixel == null || pixel.x < -80f || pixel.y < -80f || pixel.x > canvas.getWidth() + 80
				|| pixel.y > canvas.getHeight() + 80) {
				return;
			}
			Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
			fill.setColor(Color.rgb(0, 188, 212));
			fill.setStyle(Paint.Style.FILL);
			canvas.drawCircle(pixel.x, pixel.y, 13f, fill);
			Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
			ring.setColor(Color.WHITE);
			ring.setStyle(Paint.Style.STROKE);
			ring.setStrokeWidth(3f);
			canvas.drawCircle(pixel.x, pixel.y, 15f, ring);
		} catch (RuntimeException error) {
			Log.w(TAG, "Ignoring car vehicle overlay failure", error);
		}
	}

	/**
	 * Rotates east/north metres so the bearing direction points up on screen. Example: bearing 90
	 * and a point 100 m east gives x = cx and y = cy - 100 * scale, straight ahead.
	 */
	private static float projectX(double east, double north,
			double cos, double sin, float scale, float cx) {
		return (float) (cx + (east * cos - north * sin) * scale);
	}

	/**
	 * Screen y grows downwards, hence the subtraction from cy.
	 */
	private static float projectY(double east, double north,
			double cos, double sin, float scale, float cy) {
		return (float) (cy - (east * sin + north * cos) * scale);
	}

	/**
	 * Draws the position arrow at (x, y), turned clockwise by the bearing; uses the arrow asset
	 * when loaded, else a vector arrow.
	 */
	private static void drawChevron(Canvas canvas, float x, float y, double bearing) {
		Bitmap icon;
		synchronized (LOCK) { icon = mobileNavArrow; }
		// Grows with canvas height from 1 at 380 px to at most 2.2.
		float scale = Math.max(1f, Math.min(2.2f, canvas.getHeight() / 380f));
		// Turned clockwise by the bearing about its centre; 0 points up.
		canvas.save();
		canvas.rotate((float) bearing, x, y);
		// Each branch restores the canvas before returning, so the rotation never leaks into later
		// drawing.
		if (icon != null && !icon.isRecycled()) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			float half = 21f * scale;
			canvas.drawBitmap(icon, null,
				new RectF(x - half, y - half, x + half, y + half), paint);
			canvas.restore();
			return;
		}
		Path path = new Path();
		path.moveTo(x, y - 21f * scale);
		path.lineTo(x + 14f * scale, y + 16f * scale);
		path.lineTo(x, y + 8f * scale);
		path.lineTo(x - 14f * scale, y + 16f * scale);
		path.close();
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setColor(Color.rgb(0, 188, 212));
		fill.setStyle(Paint.Style.FILL);
		Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke.setColor(Color.WHITE);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(3);
		canvas.drawPath(path, fill);
		canvas.drawPath(path, stroke);
		canvas.restore();
	}

	/**
	 * Fits the route and car into the canvas by bounding box with a 42 px margin, stretching each
	 * axis separately; routes shorter than two points draw nothing.
	 */
	private static void drawFallbackRoute(Canvas canvas, List<double[]> points,
			double lat, double lng, boolean hasLocation) {
		if (points.size() < 2) return;
		double minLat = Double.POSITIVE_INFINITY;
		double maxLat = Double.NEGATIVE_INFINITY;
		double minLng = Double.POSITIVE_INFINITY;
		double maxLng = Double.NEGATIVE_INFINITY;
		for (double[] point : points) {
			minLat = Math.min(minLat, point[0]); maxLat = Math.max(maxLat, point[0]);
			minLng = Math.min(minLng, point[1]); maxLng = Math.max(maxLng, point[1]);
		}
		if (hasLocation) {
			minLat = Math.min(minLat, lat); maxLat = Math.max(maxLat, lat);
			minLng = Math.min(minLng, lng); maxLng = Math.max(maxLng, lng);
		}
		// Spans of at least 0.0005 degrees avoid dividing by zero for a route along one meridian
		// or parallel.
		double latSpan = Math.max(0.0005, maxLat - minLat);
		double lngSpan = Math.max(0.0005, maxLng - minLng);
		float margin = 42;
		float usableWidth = Math.max(1, canvas.getWidth() - margin * 2);
		float usableHeight = Math.max(1, canvas.getHeight() - margin * 2);
		Path route = new Path();
		for (int index = 0; index < points.size(); index++) {
			double[] point = points.get(index);
			// Longitude maps left to right and latitude is inverted so north is at the top.
			float x = margin + (float) (usableWidth * ((point[1] - minLng) / lngSpan));
			float y = margin + (float) (usableHeight * ((maxLat - point[0]) / latSpan));
			if (index == 0) route.moveTo(x, y); else route.lineTo(x, y);
		}
		Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadow.setStyle(Paint.Style.STROKE);
		shadow.setStrokeWidth(12);
		shadow.setStrokeCap(Paint.Cap.ROUND);
		shadow.setStrokeJoin(Paint.Join.ROUND);
		shadow.setColor(Color.WHITE);
		canvas.drawPath(route, shadow);
		Paint line = new Paint(shadow);
		line.setStrokeWidth(7);
		line.setColor(Color.rgb(22, 140, 255));
		canvas.drawPath(route, line);
		if (hasLocation && Double.isFinite(lat) && Double.isFinite(lng)) {
			float x = margin + (float) ((lng - minLng) / lngSpan * usableWidth);
			float y = margin + (float) ((maxLat - lat) / latSpan * usableHeight);
			Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);
			marker.setColor(Color.rgb(0, 188, 212));
			marker.setStyle(Paint.Style.FILL);
			canvas.drawCircle(x, y, 14, marker);
			Paint ring = new Paint(marker);
			ring.setColor(Color.WHITE);
			ring.setStyle(Paint.Style.STROKE);
			ring.setStrokeWidth(3);
			canvas.drawCircle(x, y, 16, ring);
		}
	}

	private static int routeSize() {
		synchronized (LOCK) { return ROUTE.size(); }
	}

	/**
	 * Restores the route, destination, last location and active flag from preferences; the caller
	 * must hold LOCK. A parsing error is logged and leaves whatever was read so far.
	 */
	private static void loadLocked(Context context) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			// Pairs that are missing, short or non-finite are skipped, keeping the ROUTE invariant
			// of finite points.
			JSONArray coordinates = new JSONArray(prefs.getString(ROUTE_KEY, "[]"));
			ROUTE.clear();
			for (int i = 0; i < coordinates.length(); i++) {
				JSONArray pair = coordinates.optJSONArray(i);
				if (pair == null || pair.length() < 2) continue;
				double latitude = pair.optDouble(0, Double.NaN);
				double longitude = pair.optDouble(1, Double.NaN);
				if (Double.isFinite(latitude) && Double.isFinite(longitude)) {
					ROUTE.add(new double[] { latitude, longitude });
				}
			}
			destinationName = prefs.getString(DESTINATION_KEY, destinationName);
			// Coordinates are stored as raw long bits so they round-trip exactly; the default is
			// the bits of 0.0.
			currentLat = Double.longBitsToDouble(prefs.getLong(LAT_KEY, Double.doubleToLongBits(0)));
			currentLng = Double.longBitsToDouble(prefs.getLong(LNG_KEY, Double.doubleToLongBits(0)));
			hasCurrentLocation = prefs.getBoolean(HAS_LOCATION_KEY, false);
			// The stored flag is honoured only with at least two points.
			navigationActive = prefs.getBoolean(ACTIVE_KEY, false) && ROUTE.size() >= 2;
			long savedAt = prefs.getLong(SAVED_AT_KEY, 0);
			long age = System.currentTimeMillis() - savedAt;
			// Stale limits: 90 minutes for an active trip, 20 minutes for an idle route. Example:
			// an idle route saved 25 minutes ago is cleared; an active one 60 minutes old is kept.
			long maxAge = navigationActive ? 90L * 60L * 1_000L : 20L * 60L * 1_000L;
			// A route with no save time counts as stale; fleet builds keep their route regardless
			// of age.
			if (!ROUTE.isEmpty() && !isFleetApp() && (savedAt == 0 || age > maxAge)) {
				ROUTE.clear();
				navigationActive = false;
				destinationName = "Selected destination";
				prefs.edit()
					.putString(ROUTE_KEY, "[]")
					.putBoolean(ACTIVE_KEY, false)
					.putString(DESTINATION_KEY, destinationName)
					.apply();
				Log.i(TAG, "cleared stale car trip (age ms=" + age + ")");
			}
			// Taken after any stale clear, whose apply() updates the in-memory preferences at
			// once, so the signature reflects the cleared state.
			persistedSignature = persistedSignature(prefs);
			// With no stored location the car is put at the route start so the map has a centre.
			if (!hasCurrentLocation && !ROUTE.isEmpty()) {
				currentLat = ROUTE.get(0)[0];
				currentLng = ROUTE.get(0)[1];
				hasCurrentLocation = true;
			}
			Log.i(TAG, "restored route: points=" + ROUTE.size() + " active=" + navigationActive);
		} catch (Exception error) {
			Log.w(TAG, "Could not restore car route state", error);
		}
	}

	/**
	 * Joins the stored route string, active flag and destination; location and save time do not
	 * affect it.
	 */
	private static String persistedSignature(SharedPreferences prefs) {
		return prefs.getString(ROUTE_KEY, "[]") + "|" + prefs.getBoolean(ACTIVE_KEY, false) + "|"
			+ prefs.getString(DESTINATION_KEY, "");
	}

	/**
	 * Serialises the route and status under LOCK and writes them outside it with a fresh save
	 * time; without a context nothing is written.
	 */
	private static void persist() {
		JSONArray coordinates = new JSONArray();
		Context context;
		boolean active;
		String destination;
		double latitude;
		double longitude;
		boolean hasLocation;
		// ROUTE holds only finite values, which JSONArray accepts; a serialisation error skips the
		// write.
		synchronized (LOCK) {
			context = appContext;
			try {
				for (double[] point : ROUTE) {
					JSONArray pair = new JSONArray();
					pair.put(point[0]);
					pair.put(point[1]);
					coordinates.put(pair);
				}
			} catch (JSONException error) {
				Log.w(TAG, "Could not serialize car route state", error);
				return;
			}
			active = navigationActive;
			destination = destinationName;
			latitude = currentLat;
			longitude = currentLng;
			hasLocation = hasCurrentLocation;
		}
		if (context == null) return;
		// apply() writes asynchronously, so callers are not blocked on disk.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
			.edit()
			.putString(ROUTE_KEY, coordinates.toString())
			.putBoolean(ACTIVE_KEY, active)
			.putString(DESTINATION_KEY, destination)
			.putLong(LAT_KEY, Double.doubleToLongBits(latitude))
			.putLong(LNG_KEY, Double.doubleToLongBits(longitude))
			.putBoolean(HAS_LOCATION_KEY, hasLocation)
			.putLong(SAVED_AT_KEY, System.currentTimeMillis())
			.apply();
	}

	/**
	 * Re-posts itself onto the main thread, then starts navigation on the host and sends the first
	 * trip.
	 */
	private static void navigationStarted(NavigationManager manager) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			MAIN.post(() -> navigationStarted(manager));
			return;
		}
		try {
			manager.navigationStarted();
			updateTrip(manager);
		} catch (RuntimeException error) {
			Log.w(TAG, "Ignoring car navigation start failure", error);
		}
	}

	private static void navigationEnded(NavigationManager manager) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			MAIN.post(() -> navigationEnded(manager));
			return;
		}
		try {
			manager.navigationEnded();
		} catch (RuntimeException error) {
			Log.w(TAG, "Ignoring car navigation end failure", error);
		}
	}

	/**
	 * Builds a trip from the current step and destination and sends it, on the main thread;
	 * nothing is sent while navigation is inactive.
	 */
	private static void updateTrip(NavigationManager manager) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			MAIN.post(() -> updateTrip(manager));
			return;
		}
		Trip trip;
		try {
			synchronized (LOCK) {
				// Checked at run time, so a trip update posted before navigation stopped is
				// dropped.
				if (!navigationActive) return;
				Step step = new Step.Builder(instruction)
					.setRoad(roadName)
					.setManeuver(buildManeuver(maneuverType))
					.build();
				Destination destination = new Destination.Builder()
					.setName(destinationName != null && !destinationName.trim().isEmpty()
						? destinationName : "Selected destination")
					.build();
				// Step and destination share the same ETA, with distances from the step and from
				// the whole remaining route.
				trip = new Trip.Builder()
					.addDestination(destination, estimate(remainingMeters, etaSeconds))
					.addStep(step, estimate(distanceMeters, etaSeconds))
					.setCurrentRoad(roadName)
					.setLoading(false)
					.build();
			}
		} catch (RuntimeException error) {
			Log.w(TAG, "Could not build car trip; skipping this update", error);
			return;
		}
		try {
			manager.updateTrip(trip);
		} catch (RuntimeException error) {
			Log.w(TAG, "Ignoring car trip update failure", error);
		}
	}

	/**
	 * Arrival is now plus the rounded seconds in the default time zone; negative inputs count as
	 * zero.
	 */
	private static TravelEstimate estimate(double meters, double seconds) {
		long remainingSeconds = Math.max(0L, Math.round(seconds));
		DateTimeWithZone arrival = DateTimeWithZone.create(
			System.currentTimeMillis() + 1000L * remainingSeconds, TimeZone.getDefault());
		return new TravelEstimate.Builder(displayDistance(meters), arrival)
			.setRemainingTimeSeconds(remainingSeconds)
			.build();
	}

	/**
	 * At 950 m and above, whole kilometres with a minimum of 1 (960 m gives 1 km, 1500 m gives 2
	 * km); 200 to 949 m rounds to 50 m (237 gives 250); below 200 m rounds to 10 m (14 gives 10).
	 */
	private static Distance displayDistance(double meters) {
		double value = Math.max(0.0, meters);
		if (value >= 950.0) {
			return Distance.create(Math.max(1L, Math.round(value / 1000.0)), Distance.UNIT_KILOMETERS);
		}
		long step = value >= 200.0 ? 50L : 10L;
		return Distance.create(Math.max(0L, Math.round(value / step) * step), Distance.UNIT_METERS);
	}

	/** Draws (and caches) a 128 px white arrow icon for a maneuver type. */
	private static synchronized Bitmap turnBitmap(int type) {
		// The method is static synchronized, so the cache is filled under the class lock; a
		// recycled cached bitmap is drawn again.
		Bitmap cached = TURN_ICONS.get(type);
		if (cached != null && !cached.isRecycled()) {
			return cached;
		}
		// Drawn on a 128 x 128 canvas with a 14 px round stroke; the tip of each arrow head is
		// placed at the end of its stem.
		Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke.setColor(Color.WHITE);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(14f);
		stroke.setStrokeCap(Paint.Cap.ROUND);
		stroke.setStrokeJoin(Paint.Join.ROUND);
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setColor(Color.WHITE);
		fill.setStyle(Paint.Style.FILL);
		Path path = new Path();
		// Left variants mirror the right-hand geometry. TYPE_U_TURN_RIGHT, which maneuverType
		// returns for "uturn", takes the right-hand form.
		boolean left = type == Maneuver.TYPE_TURN_NORMAL_LEFT || type == Maneuver.TYPE_TURN_SLIGHT_LEFT
			|| type == Maneuver.TYPE_TURN_SHARP_LEFT || type == Maneuver.TYPE_U_TURN_LEFT;
		float headX;
		float headY;
		float dirX;
		float dirY;
		// Normal turns: a stem up from the bottom, then a horizontal bar to the side, with a head
		// pointing sideways.
		if (type == Maneuver.TYPE_TURN_NORMAL_LEFT || type == Maneuver.TYPE_TURN_NORMAL_RIGHT) {
			float stemX = left ? 78f : 50f;
			path.moveTo(stemX, 118f);
			path.lineTo(stemX, 62f);
			path.lineTo(left ? 34f : 94f, 62f);
			headX = left ? 22f : 106f;
			headY = 62f;
			dirX = left ? -1f : 1f;
			dirY = 0f;
		} else if (type == Maneuver.TYPE_TURN_SLIGHT_LEFT || type == Maneuver.TYPE_TURN_SLIGHT_RIGHT) {
			float stemX = left ? 78f : 50f;
			path.moveTo(stemX, 118f);
			path.lineTo(stemX, 70f);
			path.lineTo(left ? 36f : 92f, 30f);
			headX = left ? 26f : 102f;
			headY = 20f;
			dirX = left ? -0.7f : 0.7f;
			dirY = -0.7f;
		} else if (type == Maneuver.TYPE_TURN_SHARP_LEFT || type == Maneuver.TYPE_TURN_SHARP_RIGHT) {
			float stemX = left ? 90f : 38f;
			path.moveTo(stemX, 118f);
			path.lineTo(stemX, 50f);
			path.lineTo(left ? 36f : 92f, 92f);
			headX = left ? 26f : 102f;
			headY = 100f;
			dirX = left ? -0.7f : 0.7f;
			dirY = 0.7f;
		} else if (type == Maneuver.TYPE_U_TURN_LEFT || type == Maneuver.TYPE_U_TURN_RIGHT) {
			float startX = left ? 90f : 38f;
			float endX = left ? 38f : 90f;
			path.moveTo(startX, 118f);
			path.lineTo(startX, 50f);
			path.quadTo(startX, 14f, (startX + endX) / 2f, 14f);
			path.quadTo(endX, 14f, endX, 50f);
			path.lineTo(endX, 78f);
			headX = endX;
			headY = 96f;
			dirX = 0f;
			dirY = 1f;
		} else if (type == Maneuver.TYPE_DESTINATION || type == Maneuver.TYPE_DESTINATION_LEFT
			|| type == Maneuver.TYPE_DESTINATION_RIGHT || type == Maneuver.TYPE_DESTINATION_STRAIGHT) {
			// Destination: a ring with a dot above a short stem, and no arrow head.
			canvas.drawCircle(64f, 54f, 30f, stroke);
			canvas.drawCircle(64f, 54f, 10f, fill);
			path.moveTo(64f, 84f);
			path.lineTo(64f, 118f);
			canvas.drawPath(path, stroke);
			return remember(type, bitmap);
		} else if (type == Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CW
			|| type == Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW
			|| type == Maneuver.TYPE_ROUNDABOUT_ENTER_CW || type == Maneuver.TYPE_ROUNDABOUT_ENTER_CCW) {
			// Roundabouts: a circle with entry and exit stems and a head pointing up; CW and CCW
			// look the same.
			canvas.drawCircle(64f, 76f, 26f, stroke);
			path.moveTo(64f, 126f);
			path.lineTo(64f, 102f);
			canvas.drawPath(path, stroke);
			Path exit = new Path();
			exit.moveTo(64f, 50f);
			exit.lineTo(64f, 22f);
			canvas.drawPath(exit, stroke);
			drawHead(canvas, fill, 64f, 8f, 0f, -1f);
			return remember(type, bitmap);
		} else {
			// Every other type, including straight, draws a vertical arrow.
			path.moveTo(64f, 120f);
			path.lineTo(64f, 30f);
			headX = 64f;
			headY = 12f;
			dirX = 0f;
			dirY = -1f;
		}
		canvas.drawPath(path, stroke);
		drawHead(canvas, fill, headX, headY, dirX, dirY);
		return remember(type, bitmap);
	}

	/**
	 * Stores the icon in the cache and returns it, so each branch ends in one call.
	 */
	private static Bitmap remember(int type, Bitmap bitmap) {
		TURN_ICONS.put(type, bitmap);
		return bitmap;
	}

	/** Draws a triangular arrow head with its tip at (tipX, tipY) pointing along (dirX, dirY). */
	private static void drawHead(Canvas canvas, Paint paint, float tipX, float tipY, float dirX, float dirY) {
		// A zero direction draws nothing, since it cannot be normalised.
		float length = (float) Math.sqrt(dirX * dirX + dirY * dirY);
		if (length == 0f) {
			return;
		}
		float unitX = dirX / length;
		float unitY = dirY / length;
		Path path = new Path();
		path.moveTo(tipX, tipY);
		// Base is 30 px back from the tip and 24 px either side. Example: tip (106, 62) pointing
		// (1, 0) gives corners (76, 86) and (76, 38).
		float baseX = tipX - unitX * 30f;
		float normalX = -unitY * 24f;
		float baseY = tipY - unitY * 30f;
		float normalY = unitX * 24f;
		path.lineTo(baseX + normalX, baseY + normalY);
		path.lineTo(baseX - normalX, baseY - normalY);
		path.close();
		canvas.drawPath(path, paint);
	}

	/**
	 * Builds a host maneuver with the generated icon; if the library rejects the type, a plain
	 * straight maneuver without an icon is used.
	 */
	private static Maneuver buildManeuver(int type) {
		try {
			Maneuver.Builder builder = new Maneuver.Builder(type);
			builder.setIcon(new CarIcon.Builder(IconCompat.createWithBitmap(turnBitmap(type))).build());
			// The enter-and-exit roundabout types get exit number 1.
			if (type == Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CW
				|| type == Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW) {
				builder.setRoundaboutExitNumber(1);
			}
			return builder.build();
		} catch (RuntimeException error) {
			Log.w(TAG, "Maneuver type " + type + " rejected; using straight", error);
			return new Maneuver.Builder(Maneuver.TYPE_STRAIGHT).build();
		}
	}

	/**
	 * Maps the phone's sign words to host maneuver types, ignoring case and surrounding spaces;
	 * null and unknown words become straight.
	 */
	private static int maneuverType(String sign) {
		String key = sign == null ? "straight" : sign.trim().toLowerCase(Locale.ROOT);
		switch (key) {
			case "sharp_left":
				return Maneuver.TYPE_TURN_SHARP_LEFT;
			case "arrive":
				return Maneuver.TYPE_DESTINATION;
			case "slight_left":
				return Maneuver.TYPE_TURN_SLIGHT_LEFT;
			case "slight_right":
				return Maneuver.TYPE_TURN_SLIGHT_RIGHT;
			case "left":
				return Maneuver.TYPE_TURN_NORMAL_LEFT;
			case "right":
				return Maneuver.TYPE_TURN_NORMAL_RIGHT;
			case "round":
				return Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CW;
			case "uturn":
				return Maneuver.TYPE_U_TURN_RIGHT;
			case "sharp_right":
				return Maneuver.TYPE_TURN_SHARP_RIGHT;
			default:
				return Maneuver.TYPE_STRAIGHT;
		}
	}

	/**
	 * A point needs at least two finite entries; extra entries are ignored.
	 */
	private static boolean isValidPoint(double[] point) {
		return point != null && point.length >= 2 && Double.isFinite(point[0]) && Double.isFinite(point[1]);
	}

	/**
	 * Starts one listener on the car's own GPS and network providers when a location permission is
	 * granted; without one, position comes only from phone hand-overs.
	 */
	private static void startLocationTracking() {
		Context context;
		synchronized (LOCK) {
			context = appContext;
			if (locationListener != null || context == null) return;
		}
		// Either fine or coarse permission is enough to continue.
		if (context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
			&& context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
			Log.w(TAG, "Location permission is not granted; waiting for phone GPS handoff");
			return;
		}
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (manager == null) return;
			// Filters fixes before updateLocation: phone fixes first, then accuracy, then network
			// fixes while GPS is fresh.
			LocationListener listener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					long now = SystemClock.elapsedRealtime();
					// Every GPS fix refreshes the GPS time, even one that is then filtered out.
					boolean fromGps = LocationManager.GPS_PROVIDER.equals(location.getProvider());
					if (fromGps) {
						lastGpsFixAt = now;
					}
					// Recent phone fixes take precedence over the car's own.
					if (now - phoneFixAt < 4000L) return;
					// Fixes with a reported accuracy worse than 100 m are dropped; fixes without
					// accuracy pass.
					if (location.hasAccuracy() && location.getAccuracy() > 100f) return;
					// Network fixes are ignored while GPS is fresh.
					if (!fromGps && now - lastGpsFixAt < 10000L) return;
					updateLocation(location.getLatitude(), location.getLongitude(),
						location.hasBearing() ? location.getBearing() : Double.NaN,
						location.hasSpeed() ? location.getSpeed() : -1.0);
				}
			};
			synchronized (LOCK) {
				locationManager = manager;
				locationListener = listener;
			}
			// Seeds the position from the last known GPS fix, else network, without heading or
			// speed.
			Location last = null;
			try {
				last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} catch (RuntimeException ignored) {
			}
			if (last == null) {
				try {
					last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				} catch (RuntimeException ignored) {
				}
			}
			if (last != null) {
				updateLocation(last.getLatitude(), last.getLongitude());
			}
			// GPS every 1 s or 3 m and network every 2 s or 10 m, both delivered on the main
			// looper.
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 3f, listener, Looper.getMainLooper());
			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000L, 10f, listener, Looper.getMainLooper());
			Log.i(TAG, "native car GPS tracking started");
		} catch (SecurityException error) {
			Log.w(TAG, "Native car GPS permission was revoked", error);
		} catch (RuntimeException error) {
			Log.w(TAG, "Native car GPS could not start", error);
		}
	}

	/**
	 * Detaches the listener and clears both fields so a later initialize can start tracking again.
	 */
	private static void stopLocationTracking() {
		LocationManager manager;
		LocationListener listener;
		synchronized (LOCK) {
			manager = locationManager;
			listener = locationListener;
			locationManager = null;
			locationListener = null;
		}
		if (manager != null && listener != null) {
			try {
				manager.removeUpdates(listener);
			} catch (RuntimeException error) {
				Log.w(TAG, "Could not stop car GPS", error);
			}
		}
	}

	/**
	 * Main-thread refresh: rebuilds the host template only when navigation or alert state changed,
	 * at most once a second, and always schedules a map redraw.
	 */
	private static void invalidate() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			MAIN.post(GuardRouteAutoState::invalidate);
			return;
		}
		Screen host;
		String sig;
		synchronized (LOCK) {
			host = screen;
			// Only navigation status and alert title enter the signature, since the template shows
			// nothing else that changes.
			sig = navigationActive + "|" + !alertTitle.isEmpty() + "|" + alertTitle;
		}
		// Only rebuild the template when its content changed, at most once a second.
		if (sig.equals(lastTemplateSig)) {
			redraw();
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (host != null) {
			// The signature is recorded only when the host is actually invalidated, so a delayed
			// retry still sees the change.
			if (now - lastTemplateInvalidateAt >= 1_000L) {
				lastTemplateInvalidateAt = now;
				lastTemplateSig = sig;
				try {
					host.invalidate();
				} catch (RuntimeException error) {
					Log.w(TAG, "Ignoring car template invalidation failure", error);
				}
			} else if (!templateInvalidatePending) {
				// One retry is queued for the rest of the second, at least 50 ms; e.g. a rebuild
				// 300 ms ago gives a retry in 700 ms.
				templateInvalidatePending = true;
				MAIN.postDelayed(() -> {
					templateInvalidatePending = false;
					invalidate();
				}, Math.max(50L, 1_000L - (now - lastTemplateInvalidateAt)));
			}
		}
		redraw();
	}

	/**
	 * Starts the draw thread once, when the class loads.
	 */
	private static HandlerThread startRenderThread() {
		HandlerThread thread = new HandlerThread("GuardRouteCarDraw");
		thread.start();
		return thread;
	}

	/**
	 * Coalesces redraws: while one is queued further calls return, and the flag is cleared in
	 * finally so an exception cannot block later redraws.
	 */
	private static void redraw() {
		if (!REDRAW_QUEUED.compareAndSet(false, true)) return;
		MAIN.post(() -> {
			try {
				CarMapView view;
				synchronized (LOCK) { view = carMapView; }
				if (view != null) view.invalidate();
				updateLiveMap();
			} finally {
				REDRAW_QUEUED.set(false);
			}
		});
	}

	/**
	 * Starts one daemon thread, per process, that logs the main thread's stack whenever it fails
	 * to run a posted marker within a second.
	 */
	private static void startMainWatchdog() {
		synchronized (LOCK) {
			if (watchdogStarted) return;
			watchdogStarted = true;
		}
		// Logs the main thread's stack whenever it fails to respond within a second.
		Thread watchdog = new Thread(() -> {
			while (true) {
				// A fresh marker per round, so a late marker from a previous round cannot count as
				// a reply.
				final AtomicBoolean responded = new AtomicBoolean(false);
				MAIN.post(() -> responded.set(true));
				try {
					Thread.sleep(1_000L);
				} catch (InterruptedException done) {
					return;
				}
				if (!responded.get()) {
					StringBuilder trace = new StringBuilder(
						"MAIN THREAD BLOCKED >1s at:");
					StackTraceElement[] stack =
						Looper.getMainLooper().getThread().getStackTrace();
					// Only the top 25 frames are logged to keep entries short.
					for (int i = 0; i < Math.min(stack.length, 25); i++) {
						trace.append("\n    ").append(stack[i]);
					}
					Log.w(TAG, trace.toString());
				}
			}
		}, "GuardRouteWatchdog");
		watchdog.setDaemon(true);
		watchdog.start();
	}

	/**
	 * Haversine great-circle distance in metres.
	 */
	private static double distanceMeters(double lhsLatitude, double lhsLongitude,
			double rhsLatitude, double rhsLongitude) {
		double dLat = Math.toRadians(rhsLatitude - lhsLatitude);
		double dLng = Math.toRadians(rhsLongitude - lhsLongitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
			+ Math.cos(Math.toRadians(lhsLatitude)) * Math.cos(Math.toRadians(rhsLatitude))
			* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// Clamping 1 - a at zero keeps the square root defined when rounding pushes a slightly
		// above 1.
		return EARTH_RADIUS_M * (2 * Math.atan2(Math.sqrt(a), Math.sqrt(Math.max(0, 1 - a))));
	}

	/**
	 * Returns 0 for every input, so overlay chevrons are drawn pointing straight up.
	 */
	private static double computeBearingForOverlay(List<double[]> points, double lat, double lng) {
		return 0.0;
	}

	/**
	 * Negative distances give an empty string; 1 km and more shows one decimal (1240 gives "1.2
	 * km").
	 */
	private static String fmtMeters(double meters) {
		if (meters < 0) return "";
		if (meters >= 1_000) return String.format(Locale.US, "%.1f km", meters / 1_000);
		// Below 1 km it rounds to 10 m with a minimum of 10; e.g. 4 gives "10 m" and 236 gives
		// "240 m".
		long rounded = Math.max(10, Math.round(meters / 10) * 10);
		return rounded + " m";
	}

	/**
	 * Draws one chip beside the speed widget: a hazard chip when hazards exist, else a destination
	 * chip while navigating on a wide enough area.
	 */
	private static void drawInfoChips(Canvas canvas, Rect safeArea, String destination,
			boolean navigating, int hazards, double hazardDistance, String hazardLabel,
			boolean hasPostedSpeed) {
		// With no hazards and no real destination there is nothing to draw; drawLiveOverlay passes
		// null, so only hazards can show a chip from there.
		if (hazards <= 0 && (destination == null || destination.isEmpty()
			|| destination.equals("Selected destination"))) {
			return;
		}
		float scale = Math.max(1f, Math.min(1.5f, canvas.getWidth() / 800f));
		// Reserves room for the speed circle and, when shown, the posted-limit sign plus its gap.
		float reserved = (44f * scale) + (hasPostedSpeed ? 8f * scale + 44f * scale : 0f);
		float chipsLeft = 12f + ((safeArea != null ? safeArea.left : 0) + 10f + reserved);
		float top = (safeArea != null ? safeArea.bottom : canvas.getHeight()) - 14f;
		float availableWidth = canvas.getWidth() - chipsLeft - 16f;
		if (availableWidth < 180f * scale) return;
		float chipHeight = 40f * scale;
		String hazardChip = null;
		int hazardColor = 0;
		// Hazards within 300 m are red, others amber; an unknown distance shows no number.
		if (navigating) {
			if (hazards <= 0) {
				hazardChip = "Route clear of known hazards";
				hazardColor = Color.rgb(21, 128, 61);
			} else {
				String hazardName = hazardLabel.isEmpty() ? "Hazard" : hazardLabel;
				hazardChip = hazardName + " \u00b7 " + fmtMeters(hazardDistance);
				hazardColor = hazardDistance >= 0 && hazardDistance < 300
					? Color.rgb(185, 28, 28) : Color.rgb(180, 83, 9);
			}
		}
		// When idle, hazard chips appear only for 8 s after the last setDriveInfo.
		if (!navigating && SystemClock.elapsedRealtime() - driveInfoAt < 8_000L && hazards >= 0) {
			if (hazards == 0) {
				hazardChip = "No known hazards nearby";
				hazardColor = Color.rgb(21, 128, 61);
			} else {
				String hazardName = hazardLabel.isEmpty() ? "Hazard" : hazardLabel;
				hazardChip = hazardName + " \u00b7 " + fmtMeters(hazardDistance);
				hazardColor = hazardDistance >= 0 && hazardDistance < 300
					? Color.rgb(185, 28, 28) : Color.rgb(180, 83, 9);
			}
		}
		// Without hazards no hazard chip is drawn, whatever text was chosen above.
		if (hazards <= 0) hazardChip = null;
		if (hazardChip != null) {
			drawChip(canvas, chipsLeft, top - chipHeight, availableWidth,
				chipHeight, scale, hazardColor, hazardChip);
		} else if (!(safeArea != null && safeArea.width() < 600)
			&& navigating
			&& destination != null && !destination.isEmpty()
			&& !destination.equals("Selected destination")) {
			float destinationWidth = Math.min(availableWidth, 330f * scale);
			drawChip(canvas, chipsLeft, top - chipHeight, destinationWidth,
				chipHeight, scale, Color.rgb(20, 24, 30), "To " + destination);
		}
	}

	/**
	 * Draws a pill holding the label, ellipsized to fit and shrunk to the text width plus padding.
	 */
	private static void drawChip(Canvas canvas, float left, float top, float maxWidth,
			float height, float scale, int color, String label) {
		TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		text.setColor(Color.WHITE);
		text.setTextSize(19f * scale);
		text.setTypeface(Typeface.DEFAULT_BOLD);
		float horizontalPadding = 16f * scale;
		CharSequence fitted = TextUtils.ellipsize(label, text,
			maxWidth - horizontalPadding * 2f, TextUtils.TruncateAt.END);
		// The pill never exceeds maxWidth, so long labels end in an ellipsis instead of
		// overflowing.
		float width = Math.min(maxWidth,
			text.measureText(fitted.toString()) + horizontalPadding * 2f);
		RectF bounds = new RectF(left, top, left + width, top + height);
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setColor(color);
		fill.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(bounds, height / 2f, height / 2f, fill);
		Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
		border.setColor(Color.WHITE);
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(2f * scale);
		canvas.drawRoundRect(bounds, height / 2f, height / 2f, border);
		// Baseline about 7 px below the centre (scaled), roughly centring the bold text
		// vertically.
		canvas.drawText(fitted.toString(), left + horizontalPadding,
			top + height / 2f + 7f * scale, text);
	}

	/**
	 * Bottom-left widget: the current speed in a dark circle and, when a limit is known, a round
	 * sign beside it.
	 */
	private static void drawSpeedWidget(Canvas canvas, Rect safeArea, double speed,
			double posted) {
		float scale = Math.max(1f, Math.min(1.5f, canvas.getWidth() / 800f));
		float left = (safeArea != null ? safeArea.left : 0) + 10f;
		float bottom = (safeArea != null ? safeArea.bottom : canvas.getHeight()) - 10f;
		float circle = 44f * scale;
		float postedWidth = 38f * scale;
		// Skipped when the area is too short or too narrow for the circle and sign.
		if (bottom < circle + 16f || left + circle + 10f + postedWidth > canvas.getWidth()) return;

		Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setColor(Color.rgb(20, 24, 30));
		float radius = circle / 2f;
		float centerX = left + radius;
		float centerY = bottom - radius;
		canvas.drawCircle(centerX, centerY, radius, circlePaint);
		Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
		border.setColor(Color.WHITE);
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(2f);
		canvas.drawCircle(centerX, centerY, radius - 1f, border);

		TextPaint number = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		number.setColor(Color.WHITE);
		number.setTextAlign(Paint.Align.CENTER);
		number.setTypeface(Typeface.DEFAULT_BOLD);
		number.setTextSize(16f * scale);
		// The speed is rounded and never shown below 0.
		canvas.drawText(String.valueOf(Math.max(0L, Math.round(speed))),
			centerX, bottom - 20f * scale, number);
		number.setTypeface(Typeface.DEFAULT);
		float unitSize = 9f * scale;
		number.setTextSize(unitSize);
		canvas.drawText("km/h", centerX, bottom - unitSize, number);
		if (posted <= 0) return;

		// Posted limit as a round traffic sign beside the speed.
		float signX = left + circle + 8f * scale + radius;
		Paint signFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		signFill.setColor(Color.WHITE);
		signFill.setStyle(Paint.Style.FILL);
		canvas.drawCircle(signX, centerY, radius, signFill);
		Paint signRing = new Paint(Paint.ANTI_ALIAS_FLAG);
		signRing.setColor(Color.rgb(220, 38, 38));
		signRing.setStyle(Paint.Style.STROKE);
		signRing.setStrokeWidth(5f * scale);
		canvas.drawCircle(signX, centerY, radius - 2.5f * scale, signRing);
		TextPaint limit = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		limit.setColor(Color.BLACK);
		limit.setTextAlign(Paint.Align.CENTER);
		String limitText = String.valueOf(Math.round(posted));
		limit.setTypeface(Typeface.DEFAULT_BOLD);
		// Limits of three or more digits use a smaller font to fit inside the sign.
		limit.setTextSize((limitText.length() > 2 ? 14f : 17f) * scale);
		canvas.drawText(limitText, signX, centerY + 6f * scale, limit);
	}

	/**
	 * Top-left pill with a magnifier and a search prompt; its geometry must stay in step with
	 * isIdleSearchHit.
	 */
	private static void drawIdleSearchBanner(Canvas canvas, Rect safeArea) {
		float left = (safeArea != null ? safeArea.left : 0) + 16f;
		float top = (safeArea != null ? safeArea.top : 0) + 16f;
		float width = Math.min(320f, canvas.getWidth() - left - 16f);
		// Not drawn when narrower than 220 px; isIdleSearchHit applies the same limit.
		if (width < 220f) return;
		RectF banner = new RectF(left, top, left + width, top + 50f);
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setColor(Color.rgb(28, 37, 52));
		canvas.drawRoundRect(banner, 25f, 25f, fill);
		Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke.setColor(Color.WHITE);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(3f);
		canvas.drawCircle(left + 24f, top + 23f, 8f, stroke);
		canvas.drawLine(left + 30f, top + 29f, left + 36f, top + 35f, stroke);
		TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		text.setColor(Color.WHITE);
		text.setTextSize(17f);
		canvas.drawText("Search destination", left + 50f, top + 30f, text);
	}

	/**
	 * Hit test for the idle search pill, using the same position and size as drawIdleSearchBanner;
	 * always false while navigating.
	 */
	private static boolean isIdleSearchHit(float x, float y, float width, float height) {
		boolean active;
		Rect safeArea;
		synchronized (LOCK) {
			active = navigationActive;
			safeArea = visibleArea == null ? null : new Rect(visibleArea);
		}
		if (active) return false;
		float left = (safeArea != null ? safeArea.left : 0) + 16f;
		float top = (safeArea != null ? safeArea.top : 0) + 16f;
		// Width comes from the view passed in, which for the overlay is the canvas size.
		float bannerWidth = Math.min(320f, width - left - 16f);
		return bannerWidth >= 220f && x >= left && x <= left + bannerWidth
			&& y >= top && y <= top + 50f;
	}

	/**
	 * Red banner at the top left with a bold title and up to three body lines; its height follows
	 * the body and is clipped at the usable bottom.
	 */
	private static void drawAlertBanner(Canvas canvas, String title, String detail,
			Rect safeArea) {
		float scale = Math.max(1f, Math.min(1.6f, canvas.getWidth() / 800f));
		float left = (safeArea != null ? safeArea.left : 0) + 16f;
		float top = (safeArea != null ? safeArea.top : 0) + 16f;
		float width = Math.min(560f * scale, canvas.getWidth() - left - 16f);
		if (width < 200f) return;
		TextPaint headingPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		headingPaint.setColor(Color.WHITE);
		headingPaint.setTextSize(24f * scale);
		headingPaint.setTypeface(Typeface.DEFAULT_BOLD);
		TextPaint bodyPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		bodyPaint.setColor(Color.WHITE);
		bodyPaint.setTextSize(18f * scale);
		int textWidth = (int) (width - 28f);
		StaticLayout body = null;
		// StaticLayout wraps the detail to the text width and ellipsizes the third line.
		if (detail != null && !detail.isEmpty()) {
			body = StaticLayout.Builder
				.obtain(detail, 0, detail.length(), bodyPaint, textWidth)
				.setMaxLines(3)
				.setEllipsize(TextUtils.TruncateAt.END)
				.setLineSpacing(2f * scale, 1f)
				.build();
		}
		// Height is the title block plus the body layout and a gap; without detail only the title
		// block.
		float height = 52f * scale + (body == null ? 0f : body.getHeight() + 8f * scale);
		float maxBottom = (safeArea != null ? safeArea.bottom : canvas.getHeight()) - 16f;
		RectF banner = new RectF(left, top, left + width, Math.min(maxBottom, top + height));
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setColor(Color.rgb(190, 24, 24));
		fill.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(banner, 14f, 14f, fill);
		Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke.setColor(Color.WHITE);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(3f);
		canvas.drawRoundRect(banner, 14f, 14f, stroke);
		CharSequence fittedTitle = TextUtils.ellipsize(title, headingPaint,
			textWidth, TextUtils.TruncateAt.END);
		canvas.drawText(fittedTitle.toString(), left + 14f, top + 34f * scale, headingPaint);
		if (body != null) {
			canvas.save();
			canvas.translate(left + 14f, top + 46f * scale);
			body.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Blue guidance card with a glyph, instruction, road, remaining distance and ETA, and
	 * destination, placed at the left or at the right below the top.
	 */
	private static void drawGuidanceBanner(Canvas canvas, String text, String road,
			String destination, double stepDistance, double remainingDistance,
			double etaSeconds, int maneuver, Rect safeArea, boolean rightSide) {
		// The right-side placement starts 100 px down so it clears whatever sits at the top.
		float top = (safeArea != null ? safeArea.top : 0) + (rightSide ? 100f : 16f);
		float width = Math.min(300f, canvas.getWidth() - 32f);
		if (width < 240f) return;
		float left = rightSide ? canvas.getWidth() - width - 16f
			: (safeArea != null ? safeArea.left : 0) + 16f;
		RectF banner = new RectF(left, top, left + width, top + 90f);
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setColor(Color.rgb(24, 74, 176));
		canvas.drawRoundRect(banner, 18f, 18f, fill);
		Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke.setColor(Color.WHITE);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(2f);
		canvas.drawRoundRect(banner, 18f, 18f, stroke);

		TextPaint primary = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		primary.setColor(Color.WHITE);
		primary.setTextSize(18f);
		primary.setTypeface(Typeface.DEFAULT_BOLD);
		TextPaint secondary = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		secondary.setColor(Color.WHITE);
		secondary.setTextSize(14f);
		float iconLeft = left + 32f + 12f;
		float textWidth = width - 56f;
		CharSequence message = TextUtils.ellipsize(
			text == null || text.trim().isEmpty() ? "Continue on your route"
				: text.trim(), primary, textWidth, TextUtils.TruncateAt.END);
		CharSequence roadLine = TextUtils.ellipsize(
			road == null || road.trim().isEmpty() ? "Road" : road.trim(),
			secondary, textWidth, TextUtils.TruncateAt.END);
		CharSequence destinationLine = TextUtils.ellipsize(
			"To " + (destination == null || destination.trim().isEmpty()
				? "Selected destination" : destination.trim()),
			secondary, textWidth, TextUtils.TruncateAt.END);
		// ETA minutes rounded up; zero seconds shows a calculating text instead.
		long totalRemaining = Math.max(0, Math.round(etaSeconds));
		String remaining = totalRemaining <= 0 ? "ETA calculating"
			: "ETA " + Math.max(1, (totalRemaining + 59) / 60) + " min";
		drawManeuverGlyph(canvas, left + 22f, top + 45f, maneuver);
		canvas.drawText(message.toString(), iconLeft, top + 22f, primary);
		canvas.drawText(roadLine.toString(), iconLeft, top + 41f, secondary);
		canvas.drawText(formatKilometers(remainingDistance) + " remaining \u00b7 "
			+ remaining, iconLeft, top + 60f, secondary);
		canvas.drawText(destinationLine.toString(), iconLeft, top + 78f, secondary);
	}

	/**
	 * Draws the maneuver glyph for the trip bar and guidance card at the given centre.
	 */
	private static void drawManeuverGlyph(Canvas canvas, float centerX, float centerY,
			int maneuver) {
		Bitmap icon;
		synchronized (LOCK) { icon = mobileNavArrow; }
		// With the arrow asset loaded, every maneuver draws the same 28 px arrow; the vector
		// glyphs below are used only without it.
		if (icon != null && !icon.isRecycled()) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			canvas.drawBitmap(icon, null,
				new RectF(centerX - 14f, centerY - 14f, centerX + 14f, centerY + 14f), paint);
			return;
		}
		Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
		circle.setColor(Color.rgb(12, 45, 105));
		canvas.drawCircle(centerX, centerY, 22f, circle);
		Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
		line.setColor(Color.WHITE);
		line.setStyle(Paint.Style.STROKE);
		line.setStrokeWidth(5f);
		line.setStrokeCap(Paint.Cap.ROUND);
		line.setStrokeJoin(Paint.Join.ROUND);
		Path path = new Path();
		if (maneuver == Maneuver.TYPE_TURN_NORMAL_LEFT) {
			path.moveTo(centerX + 10f, centerY - 13f);
			path.lineTo(centerX - 8f, centerY);
			path.lineTo(centerX + 10f, centerY + 13f);
		} else if (maneuver == Maneuver.TYPE_TURN_NORMAL_RIGHT) {
			path.moveTo(centerX - 10f, centerY - 13f);
			path.lineTo(centerX + 8f, centerY);
			path.lineTo(centerX - 10f, centerY + 13f);
		} else if (maneuver == Maneuver.TYPE_DESTINATION) {
			path.moveTo(centerX - 11f, centerY);
			path.lineTo(centerX - 2f, centerY + 9f);
			path.lineTo(centerX + 12f, centerY - 10f);
		} else {
			path.moveTo(centerX, centerY + 14f);
			path.lineTo(centerX, centerY - 12f);
			path.moveTo(centerX, centerY - 12f);
			path.lineTo(centerX - 8f, centerY - 3f);
			path.moveTo(centerX, centerY - 12f);
			path.lineTo(centerX + 8f, centerY - 3f);
		}
		canvas.drawPath(path, line);
	}

	/**
	 * Under 1 km it rounds to 10 m with a minimum of 1 (0 gives "1 m"); from 1 km, whole
	 * kilometres (2400 gives "2 km").
	 */
	private static String formatKilometers(double meters) {
		double value = Math.max(0, meters);
		if (value < 1_000) {
			return Math.max(1, Math.round(value / 10) * 10) + " m";
		}
		return String.format(Locale.US, "%.0f km", value / 1_000);
	}

	/**
	 * Transparent overlay view on the presentation: it draws either the live-map overlay or the
	 * full map, and handles taps on the idle search pill.
	 */
	private static final class CarMapView extends View {
		CarMapView(Context context) {
			super(context);
			setClickable(false);
			setFocusable(false);
			// A software layer avoids a hardware canvas on the virtual display for this overlay.
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}

		/**
		 * Touches outside the search pill return false so they fall through to the map underneath.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event == null || !GuardRouteAutoState.isIdleSearchHit(
				event.getX(), event.getY(), getWidth(), getHeight())) {
				return false;
			}
			// Search opens only on the finger lift, once per tap.
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				performClick();
				GuardRouteAutoState.openDestinationSearch();
			}
			// Consuming the whole gesture inside the pill makes the view receive its ACTION_UP.
			return true;
		}

		@Override public boolean performClick() {
			super.performClick();
			return true;
		}

		/**
		 * Picks the drawing path each frame from liveReady, so the view switches to the light
		 * overlay as soon as a style loads.
		 */
		@Override protected void onDraw(Canvas canvas) {
			if (liveReady) {
				drawLiveOverlay(canvas);
			} else {
				drawMapContent(canvas);
			}
		}
	}
}
