/*
 * Robolectric tests of the static car state in GuardRouteAutoState: how routes become navigation,
 * when the responder can be dialled, how guidance falls back and what a restart keeps. Before each
 * test, AppHost.startProcess resets the static fields when a new application instance appears, and
 * initialize then loads the state. A restart is mimicked by clearing stateLoaded and calling
 * initialize again, so the state is read back from what was persisted.
 */
package za.co.calvetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.car.app.navigation.model.MessageInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shared car state's rules for routes, alerts, guidance and what survives a restart. */
@RunWith(RobolectricTestRunner.class)
public class AutoStateRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startProcess() {
        AppHost.startProcess();
        GuardRouteAutoState.initialize(app);
    }

    /**
     * The middle point has a NaN latitude, so only two of the three points are valid; the route
     * tests expect ROUTE to hold those two.
     */
    private static List<double[]> route() {
        return Arrays.asList(new double[] {-26.2041, 28.0473}, new double[] {Double.NaN, 28.0}, new double[] {-26.1076, 28.0567});
    }

    /** A new process: the state is read again from what was persisted. */
    private void restart() {
        // With stateLoaded false, initialize reads the persisted state again instead of keeping
        // what is in memory.
        AppHost.set(GuardRouteAutoState.class, "stateLoaded", false);
        GuardRouteAutoState.initialize(app);
    }

    @Test
    public void routesNeedTwoValidPointsToNavigateAndPreviewsCentreOnTheirStart() {
        // One valid point is not a route, so navigation stays inactive even with the navigate flag
        // set.
        GuardRouteAutoState.setRoute(Arrays.asList(new double[] {-26.2, 28.0}), true, "Somewhere");
        assertFalse(GuardRouteAutoState.isNavigationActive());
        // The padded name checks that destinationName is stored trimmed.
        GuardRouteAutoState.setRoute(route(), true, " Sandton City ");
        assertTrue(GuardRouteAutoState.isNavigationActive());
        assertEquals(2, ((List<?>) AppHost.get(GuardRouteAutoState.class, "ROUTE")).size());
        assertEquals("Sandton City", AppHost.get(GuardRouteAutoState.class, "destinationName"));

        // A route set with false is only a preview: navigation is off, yet currentLatLng centres
        // on its first point, -25.7.
        GuardRouteAutoState.setRoute(Arrays.asList(new double[] {-25.7, 28.2}, new double[] {-25.8, 28.3}), false, null);
        assertFalse(GuardRouteAutoState.isNavigationActive());
        assertEquals(-25.7, GuardRouteAutoState.currentLatLng()[0], 1e-9);
        // Stopping empties the route and puts the default destination name back.
        GuardRouteAutoState.stopNavigation();
        assertEquals("Selected destination", AppHost.get(GuardRouteAutoState.class, "destinationName"));
        assertTrue(((List<?>) AppHost.get(GuardRouteAutoState.class, "ROUTE")).isEmpty());
    }

    @Test
    public void theResponderCanBeCalledOnlyWithANumber() {
        GuardRouteAutoState.setAlert("SOS active", "Responder on the way", true, "");
        assertFalse(GuardRouteAutoState.canCallResponder());
        // The dialled number keeps only the digits: "(012) 345-678" becomes "tel:012345678".
        GuardRouteAutoState.setAlert("SOS active", "Responder on the way", true, "(012) 345-678");
        assertTrue(GuardRouteAutoState.canCallResponder());
        GuardRouteAutoState.runCarAction("callResponder");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:012345678", dial.getDataString());
        // The two-argument setAlert with empty texts clears both the alert and the responder
        // number.
        GuardRouteAutoState.setAlert("", "");
        assertFalse(GuardRouteAutoState.hasAlert());
        assertFalse(GuardRouteAutoState.canCallResponder());
    }

    @Test
    public void guidanceFallsBackToPlainWordsAndCarriesTheNextStep() {
        // With no route, the car is given a plain message rather than routing info.
        assertTrue(GuardRouteAutoState.navigationInfo() instanceof MessageInfo);
        GuardRouteAutoState.setRoute(route(), true, "Sandton City");
        // A blank instruction falls back to "Continue on your route".
        GuardRouteAutoState.updateGuidance(" ", 300, 60);
        GuardRouteAutoState.setThen("Then keep left", "keep_left");
        assertEquals("Continue on your route", GuardRouteAutoState.routingInfo().getCurrentStep().getCue().toString());
        assertEquals("Then keep left", GuardRouteAutoState.routingInfo().getNextStep().getCue().toString());
        // An empty text for the next step removes it, whatever maneuver is passed.
        GuardRouteAutoState.setThen("", "left");
        assertNull(GuardRouteAutoState.routingInfo().getNextStep());
    }

    @Test
    public void anActiveTripSurvivesARestartButAStalePreviewDoesNot() {
        GuardRouteAutoState.setRoute(route(), true, "Sandton City");
        restart();
        assertTrue(GuardRouteAutoState.isNavigationActive());
        assertEquals("Sandton City", AppHost.get(GuardRouteAutoState.class, "destinationName"));

        GuardRouteAutoState.setRoute(route(), false, "Preview");
        // Backdating saved_at by 25 minutes is enough for the saved preview to be dropped on
        // restart, while the active trip above survives.
        app.getSharedPreferences("guard_route_car_state", 0).edit()
                .putLong("saved_at", System.currentTimeMillis() - 25 * 60_000L).commit();
        restart();
        assertTrue(((List<?>) AppHost.get(GuardRouteAutoState.class, "ROUTE")).isEmpty());
        assertEquals("Selected destination", AppHost.get(GuardRouteAutoState.class, "destinationName"));
    }
}
