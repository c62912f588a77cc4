/*
 * Runs the car screens as built for the Fleet app, whose action strip changes with state: idle, on
 * a route, and with an alert. Most tests start the phone, then the car. One test starts only the
 * car, to show that a free-text search launches the phone, which is why stop() checks phone for
 * null. Destinations reach the phone as destination| followed by a JSON object. Saved places live
 * in four PlaceStore slots that can be filled from search, renamed, navigated to and emptied.
 */
package za.co.calvetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.navigation.model.NavigationTemplate;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The Fleet app's car screens (this class runs in the Fleet app). */
@RunWith(RobolectricTestRunner.class)
public class FleetCarTest {
    private ActivityController<MainActivity> phone;
    private CarHost car;

    @BeforeClass
    public static void providers() {
        PlacesServer.start();
    }

    @After
    public void stop() {
        car.stop();
        // The free-text search test leaves phone null until its own launch, so it is destroyed
        // only when set.
        if (phone != null) phone.destroy();
    }

    private void startWithPhone() {
        phone = AppHost.launch();
        AppHost.pageLoaded(phone.get());
        car = CarHost.start();
    }

    private static List<double[]> route() {
        // Two points. The stop test later expects ROUTE to still hold both.
        return Arrays.asList(new double[] {-26.2041, 28.0473}, new double[] {-26.1076, 28.0567});
    }

    private String strip() {
        return CarHost.titles(((NavigationTemplate) car.template()).getActionStrip());
    }

    /**
     * template() is typed by its caller, so this is valid only while a ListTemplate is on top.
     */
    private ListTemplate list() {
        return car.template();
    }

    @Test
    public void theFleetLayoutFollowsNavigationAndAlerts() {
        startWithPhone();
        assertEquals("za.co.calvetra.fleet", phone.get().getPackageName());
        // The idle strip is "Search;Places;Hazard;", and a route turns it into "Hazard;End;".
        assertEquals("Search;Places;Hazard;", strip());
        GuardRouteAutoState.setRoute(route(), true, "Client");
        assertEquals("Hazard;End;", strip());
        GuardRouteAutoState.setAlert("SOS: Thandi M", "12 Oak Ave");
        // An alert takes over the strip even while a route is active.
        assertEquals("On route;Seen;Close;More;", strip());

        car.navigation().getNavigationManagerCallback().onStopNavigation();
        AppHost.idle();
        assertEquals("fleetExit", CarScreensTest.lastCarAction());
        // A Fleet stop keeps the route for the job; only navigation ends.
        assertFalse(GuardRouteAutoState.isNavigationActive());
        // Both points of route() are still held after the stop.
        assertEquals(2, ((List<?>) AppHost.get(GuardRouteAutoState.class, "ROUTE")).size());
    }

    @Test
    public void alertActionsAndTheJobMenuReachThePhone() {
        startWithPhone();
        GuardRouteAutoState.setRoute(route(), true, "Client");
        // An alert with an empty body still brings up the alert strip.
        GuardRouteAutoState.setAlert("SOS: Thandi M", "");
        CarHost.click(CarHost.action(((NavigationTemplate) car.template()).getActionStrip(), "On route"));
        assertEquals("status|en_route", CarScreensTest.lastCarAction());
        CarHost.click(CarHost.action(((NavigationTemplate) car.template()).getActionStrip(), "Close"));
        // Close asks for confirmation first, and its first action sends status|closed. On route
        // sends status|en_route at once.
        CarHost.click(((MessageTemplate) car.template()).getActions().get(0));
        assertEquals("status|closed", CarScreensTest.lastCarAction());

        CarHost.click(CarHost.action(((NavigationTemplate) car.template()).getActionStrip(), "More"));
        ItemList menu = list().getSingleList();
        // A host may show only six rows; End navigation is among them (the strip has the last three).
        assertEquals("Report a hazard;Saved places;Recent places;End navigation;SOS: Thandi M;Navigate to the SOS;"
                + "On route;Client seen;Close job;", CarHost.rowTitles(menu));
        // The SOS row's first text line labels the alert.
        assertEquals("Active Guard Route alert", CarHost.row(menu, "SOS: Thandi M").getTexts().get(0).toString());
        CarHost.click(CarHost.row(menu, "Navigate to the SOS"));
        assertEquals("fleetNavigate", CarScreensTest.lastCarAction());
        CarHost.click(CarHost.action(((NavigationTemplate) car.template()).getActionStrip(), "More"));
        CarHost.click(CarHost.row(list().getSingleList(), "Client seen"));
        assertEquals("status|on_scene", CarScreensTest.lastCarAction());
        CarHost.click(CarHost.action(((NavigationTemplate) car.template()).getActionStrip(), "More"));
        CarHost.click(CarHost.row(list().getSingleList(), "End navigation"));
        CarHost.click(((MessageTemplate) car.template()).getActions().get(0));
        assertEquals("fleetExit", CarScreensTest.lastCarAction());
        assertFalse(GuardRouteAutoState.isNavigationActive());

        // Clearing the alert with empty strings, after navigation has ended, brings back the idle
        // strip with Hazard. Popping the hazard screen returns to navigation.
        GuardRouteAutoState.setAlert("", "");
        CarHost.click(CarHost.action(((NavigationTemplate) car.template()).getActionStrip(), "Hazard"));
        car.screens().pop();
        assertTrue(car.top() instanceof GuardRouteNavigationScreen);
    }

    @Test
    public void aFreeTextSearchStartsThePhoneWithTheDestination() {
        car = CarHost.start();
        CarHost.click(CarHost.action(((NavigationTemplate) car.template()).getActionStrip(), "Search"));
        // No phone is running, so the free-text destination starts the phone with
        // SELECT_DESTINATION and lat set to NaN, meaning no coordinates.
        car.submit("14 Jan Smuts Ave");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("za.co.calvetra.fleet.SELECT_DESTINATION", started.getAction());
        assertTrue(Double.isNaN(started.getDoubleExtra("lat", 0)));
        phone = AppHost.launch(started);
        AppHost.pageLoaded(phone.get());
        // After the page loads, the JSON holds only name and address, both the typed text, with no
        // coordinates.
        assertEquals("destination|{\"name\":\"14 Jan Smuts Ave\",\"address\":\"14 Jan Smuts Ave\"}", CarScreensTest.lastCarAction());
    }

    @Test
    public void aPickedResultIsHandedOnAsTheFleetDestination() throws Exception {
        startWithPhone();
        CarHost.click(CarHost.action(((NavigationTemplate) car.template()).getActionStrip(), "Search"));
        ItemList found = car.lookUp("union buildings");
        CarHost.click(CarHost.row(found, "Union Buildings"));
        String action = CarScreensTest.lastCarAction();
        assertTrue(action, action.startsWith("destination|"));
        // The JSON is read after the "destination|" prefix. Unlike a free-text destination, a
        // picked result carries lat.
        JSONObject destination = new JSONObject(action.substring("destination|".length()));
        assertEquals("Union Buildings", destination.getString("name"));
        assertEquals(-25.7403, destination.getDouble("lat"), 1e-9);
    }

    @Test
    public void savedPlacesAreFilledRenamedNavigatedAndCleared() {
        startWithPhone();
        CarHost.click(CarHost.action(((NavigationTemplate) car.template()).getActionStrip(), "Places"));
        // Four slots followed by a Recent places row.
        assertEquals("Home;Work;Base;Other;Recent places;", CarHost.rowTitles(list().getSingleList()));
        // An empty slot opens address search for that slot.
        CarHost.click(CarHost.row(list().getSingleList(), "Base"));
        assertEquals("Address for Base", ((SearchTemplate) car.template()).getSearchHint());
        ItemList found = car.lookUp("pretoria station");
        CarHost.click(CarHost.row(found, "Pretoria Station"));
        // Filling a slot goes back to saved places with the address as the slot's subtitle, and
        // nothing is sent to the phone.
        assertTrue(car.top() instanceof GuardRouteSavedScreen);
        assertEquals("Paul Kruger St, Pretoria Central, Pretoria, 0002",
                CarHost.row(list().getSingleList(), "Base").getTexts().get(0).toString());
        assertTrue(CarScreensTest.carActions().isEmpty());

        // In edit mode, clicking a slot opens its options. After a rename the options list takes
        // the new name as its title.
        CarHost.click(CarHost.action(list().getActionStrip(), "Edit"));
        assertEquals("Edit saved places", list().getTitle().toString());
        CarHost.click(CarHost.row(list().getSingleList(), "Base"));
        assertEquals("Navigate here;Rename;Replace address;Remove address;", CarHost.rowTitles(list().getSingleList()));
        CarHost.click(CarHost.row(list().getSingleList(), "Rename"));
        car.submit("Head office");
        assertEquals("Head office", list().getTitle().toString());
        // Navigating to the slot sends its new name and stores it as the newest recent.
        CarHost.click(CarHost.row(list().getSingleList(), "Navigate here"));
        assertTrue(CarScreensTest.lastCarAction().startsWith("destination|{\"name\":\"Head office\""));
        assertEquals("Head office", PlaceStore.recents(phone.get()).get(0).name);

        CarHost.click(CarHost.action(((NavigationTemplate) car.template()).getActionStrip(), "Places"));
        CarHost.click(CarHost.action(list().getActionStrip(), "Edit"));
        CarHost.click(CarHost.row(list().getSingleList(), "Head office"));
        CarHost.click(CarHost.row(list().getSingleList(), "Remove address"));
        // Base is slot index 2, after Home and Work. Removing the address empties the slot but
        // keeps the renamed name.
        assertFalse(PlaceStore.slots(phone.get())[2].filled());
        assertEquals("Head office", PlaceStore.slots(phone.get())[2].name);
    }
}
