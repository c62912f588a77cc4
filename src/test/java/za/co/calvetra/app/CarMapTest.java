/*
 * Drives the car app through the host returned by CarHost.start(), with native graphics, and
 * checks what the shared GuardRouteAutoState puts on the map surface and sends to the navigation
 * manager. Each test starts its own car, and stop() tears it down afterwards. Map tests first hand
 * the app a sized surface, then set the route, hazards and location as static state. They then
 * call AppHost.idle so queued map and style work runs before style sources or pixels are read.
 * Pixel checks draw the laid-out view into an 800x480 bitmap and sample chosen points.
 */
package za.co.calvetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import androidx.car.app.SurfaceContainer;
import androidx.car.app.navigation.model.Trip;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/** The car's map surface and guidance, as the Android Auto host receives them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarMapTest {
    /**
     * The surface size in pixels. The container, texture buffer, measure specs and bitmaps all use
     * it, so every sampled coordinate below is within 800x480.
     */
    private static final int WIDTH = 800;
    private static final int HEIGHT = 480;
    /**
     * Assigned at the start of every test. stop() calls car.stop() without a null check, so it
     * must be set before anything else in a test can throw.
     */
    private CarHost car;

    @After
    public void stop() {
        // Runs after every test, so no car session carries its static state or counters into the
        // next one.
        car.stop();
    }

    private static List<double[]> route() {
        // Three [latitude, longitude] pairs. The first pair is also the location later passed to
        // updateLocation, so the car sits at the start of the route.
        return Arrays.asList(new double[] {-26.2041, 28.0473}, new double[] {-26.1952, 28.0341}, new double[] {-26.1076, 28.0567});
    }

    /** The host hands the app its surface; the app's map view draws into it. */
    private View surface() {
        // The callback must already exist when the car starts, because the surface is handed over
        // straight away.
        assertNotNull(car.app().getSurfaceCallback());
        // An unattached SurfaceTexture, sized to match, gives the SurfaceContainer a real Surface;
        // 160 is the dpi passed with it.
        SurfaceTexture texture = new SurfaceTexture(false);
        texture.setDefaultBufferSize(WIDTH, HEIGHT);
        car.app().getSurfaceCallback().onSurfaceAvailable(new SurfaceContainer(new Surface(texture), WIDTH, HEIGHT, 160));
        // The view that draws into the car surface. The test measures and lays it out itself at
        // the full size, so draw() covers every pixel.
        View view = AppHost.get(GuardRouteAutoState.class, "carMapView");
        view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, WIDTH, HEIGHT);
        return view;
    }

    private static Bitmap draw(View view) {
        // A fresh ARGB_8888 bitmap starts fully transparent, so pixels the view never paints read
        // back with alpha 0. The heading check relies on this.
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static Style carStyle() {
        return AppHost.get(GuardRouteAutoState.class, "liveStyle");
    }

    @Test
    public void theIdleSurfaceShowsTheLogoUntilTheLiveMapIsReady() {
        car = CarHost.start();
        View view = surface();
        Bitmap idle = draw(view);
        // Before idle the logo shows. The sample point is x 150, y 182, where 0.38 × 480 = 182.4
        // is truncated.
        assertEquals(Color.rgb(0x16, 0x8C, 0xFF), idle.getPixel(150, (int) (HEIGHT * 0.38f)));
        // The liveReady flag only turns true once queued work runs, so this check has to come
        // before AppHost.idle.
        assertFalse((boolean) AppHost.get(GuardRouteAutoState.class, "liveReady"));
        AppHost.idle();
        assertTrue((boolean) AppHost.get(GuardRouteAutoState.class, "liveReady"));
        assertNotNull(carStyle());
    }

    @Test
    public void theLiveMapCarriesTheRouteAndHazardsUnderTheVehicleArrow() {
        car = CarHost.start();
        View view = surface();
        GuardRouteAutoState.setRoute(route(), true, "Sandton City");
        GuardRouteAutoState.setHazards(Arrays.asList(new double[] {-26.19, 28.04}));
        GuardRouteAutoState.updateLocation(-26.2041, 28.0473);
        AppHost.idle();
        // The string form of each source includes its GeoJSON. The hazard given as [-26.19, 28.04]
        // comes out as [28.04,-26.19], longitude first.
        assertTrue(String.valueOf(carStyle().getSourceAs("gr-car-route")).contains("LineString"));
        assertTrue(String.valueOf(carStyle().getSourceAs("gr-car-hazards")).contains("[28.04,-26.19]"));
        assertNotNull(carStyle().getLayer("gr-car-route-line"));
        // The chevron sits over the camera target, at the centre of the area below the 35% padding.
        Bitmap live = draw(view);
        // Worked through: padTop = 0.35 × 480 = 168, so the sample point is x 400, y = 168 + (480
        // − 168) / 2 = 324.
        float padTop = 0.35f * HEIGHT;
        assertEquals(Color.rgb(0x16, 0x8C, 0xFF) | 0xFF000000, live.getPixel(WIDTH / 2, (int) (padTop + (HEIGHT - padTop) / 2f)));
    }

    @Test
    public void aPannedMapKeepsTheArrowOnTheCarAndItsHeading() {
        car = CarHost.start();
        View view = surface();
        // The live map view is laid out at the same 800x480 as the surface, so its projection maps
        // to the same pixels that draw() samples.
        View mapView = AppHost.get(GuardRouteAutoState.class, "liveMapView");
        mapView.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, WIDTH, HEIGHT);
        GuardRouteAutoState.setRoute(route(), true, "Sandton City");
        GuardRouteAutoState.updateLocation(-26.2041, 28.0473);
        AppHost.idle();
        // The driver touches the map and drags it north-up, the car now above and left of centre.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 300, 0));
        MapLibreMap map = AppHost.get(GuardRouteAutoState.class, "liveMap");
        // The target lies just south-east of the car at bearing 0, which puts the car north-west
        // of centre, that is, up and to the left.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(-26.2043, 28.0476)).zoom(18).bearing(0).build()));
        Bitmap panned = draw(view);
        // The car's screen point comes from the map's own projection, so the check holds wherever
        // the pan left it.
        PointF at = map.getProjection().toScreenLocation(new LatLng(-26.2041, 28.0473));
        int blue = Color.rgb(0x16, 0x8C, 0xFF) | 0xFF000000;
        assertEquals(blue, panned.getPixel((int) at.x, (int) at.y));
        // The route leads off at about 307°: the arrow's tip points that way, not straight up.
        float half = 21f * HEIGHT / 380f;
        double heading = Math.toRadians(307);
        assertEquals(blue, panned.getPixel((int) (at.x + 0.6 * half * Math.sin(heading)), (int) (at.y - 0.6 * half * Math.cos(heading))));
        // A point 0.8 × half ≈ 21.2 px straight up must stay transparent. An arrow drawn north-up
        // would cover it.
        assertEquals(0, Color.alpha(panned.getPixel((int) at.x, (int) (at.y - 0.8 * half))));
    }

    @Test
    public void tripsAndRoutingReachTheNavigationManager() {
        car = CarHost.start();
        // The ended count is taken as a baseline and compared as a difference. The started count
        // is asserted as exactly 1.
        int ended = car.navigation().getNavigationEndedCount();
        GuardRouteAutoState.setRoute(route(), true, "Sandton City");
        GuardRouteAutoState.updateGuidance("Turn right onto Rivonia Rd", "Rivonia Rd", "right", 250, 3200, 420);
        AppHost.idle();
        assertEquals(1, car.navigation().getNavigationStartedCount());
        List<Trip> trips = car.navigation().getTripsSent();
        // Several trips may be sent as state changes. Only the last one must carry the destination
        // and the current cue.
        Trip trip = trips.get(trips.size() - 1);
        assertEquals("Sandton City", trip.getDestinations().get(0).getName().toString());
        assertEquals("Turn right onto Rivonia Rd", trip.getSteps().get(0).getCue().toString());
        assertEquals("Rivonia Rd", GuardRouteAutoState.routingInfo().getCurrentStep().getRoad().toString());
        GuardRouteAutoState.stopNavigation();
        AppHost.idle();
        assertEquals(ended + 1, car.navigation().getNavigationEndedCount());
    }

    @Test
    public void anSosAlertPopsUpInTheCar() {
        car = CarHost.start();
        GuardRouteAutoState.setAlert("SOS: Thandi M", "Armed response requested");
        AppHost.idle();
        // The pop-up is checked only through this log line under the GuardRouteAuto tag.
        assertTrue(ShadowLog.getLogsForTag("GuardRouteAuto").stream().anyMatch(log -> log.msg.equals("car SOS pop-up shown")));
    }

    @Test
    public void theCarTracksItsOwnLocation() {
        // Fine location is granted before the car starts, so it is already in place when the car
        // side begins.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        car = CarHost.start();
        // The device has been up a while: the last phone fix (none) is long past.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // A GPS location with 8 m accuracy is injected through the shadow LocationManager. After
        // idle, the car state's position must match it to 1e-9.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-26.1456);
        fix.setLongitude(28.0437);
        fix.setAccuracy(8f);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        AppHost.idle();
        assertEquals(-26.1456, GuardRouteAutoState.currentLatLng()[0], 1e-9);
        // Only a non-negative age is required, because the clock was advanced by an arbitrary 10
        // s.
        assertTrue(GuardRouteAutoState.gpsAgeMs() >= 0);
    }
}
