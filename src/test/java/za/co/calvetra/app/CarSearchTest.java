/*
 * Covers destination search and recent places on the customer car, with the phone page loaded so
 * picks arrive as carAction events. Typing "ro" lists the matching stored recent, while lookUp
 * returns results from the places server started once for the class. Picking a result sends
 * navigateStart|lat|lng|name and stores the place as the newest recent. A '|' in a name becomes a
 * space, so the action's fields stay separable.
 */
package za.co.calvetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.navigation.model.NavigationTemplate;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The customer's destination search and recent places in the car, with the phone app running. */
@RunWith(RobolectricTestRunner.class)
public class CarSearchTest {
    private ActivityController<MainActivity> phone;
    private CarHost car;

    @BeforeClass
    public static void providers() {
        // Started once for the whole class, before any test launches the phone or car.
        PlacesServer.start();
    }

    @Before
    public void start() {
        phone = AppHost.launch();
        AppHost.pageLoaded(phone.get());
        car = CarHost.start();
    }

    @After
    public void stop() {
        car.stop();
        phone.destroy();
    }

    /**
     * Valid only while a SearchTemplate is on top; otherwise the cast throws.
     */
    private ItemList results() {
        return ((SearchTemplate) car.template()).getItemList();
    }

    @Test
    public void searchListsRecentsThenResultsAndHandsThePickToThePhone() {
        PlaceStore.addRecent(phone.get(), "Rosebank Mall", "50 Bath Ave", -26.1456, 28.0437);
        CarHost.click(CarHost.action(((NavigationTemplate) car.template()).getActionStrip(), "Search"));
        car.type("ro");
        assertEquals("Rosebank Mall;", CarHost.rowTitles(results()));

        ItemList found = car.lookUp("milpark");
        assertEquals("Milpark Hospital;", CarHost.rowTitles(found));
        CarHost.click(CarHost.row(found, "Milpark Hospital"));
        // The coordinates come from the server's result and the name from its title, in that field
        // order.
        assertEquals("navigateStart|-26.1796|28.0185|Milpark Hospital", CarScreensTest.lastCarAction());
        // Index 0 of the recents is the newest entry.
        assertEquals("Milpark Hospital", PlaceStore.recents(phone.get()).get(0).name);
        assertTrue(car.top() instanceof GuardRouteNavigationScreen);
    }

    @Test
    public void recentPlacesNavigateAndClear() {
        // The recent has an empty name, so its row falls back to the address as its title.
        PlaceStore.addRecent(phone.get(), "", "12 | Oak Ave", -26.3, 28.1);
        CarHost.click(CarHost.action(((NavigationTemplate) car.template()).getActionStrip(), "Menu"));
        CarHost.click(CarHost.row(((ListTemplate) car.template()).getSingleList(), "Recent places"));
        ListTemplate recents = car.template();
        CarHost.click(CarHost.row(recents.getSingleList(), "12 | Oak Ave"));
        // Worked through: "12 | Oak Ave" has its '|' replaced by a space, giving "12   Oak Ave"
        // with three spaces.
        assertEquals("navigateStart|-26.3|28.1|12   Oak Ave", CarScreensTest.lastCarAction());

        CarHost.click(CarHost.action(((NavigationTemplate) car.template()).getActionStrip(), "Menu"));
        CarHost.click(CarHost.row(((ListTemplate) car.template()).getSingleList(), "Recent places"));
        // Clear empties the stored recents, and the list then shows its no-items message.
        CarHost.click(CarHost.action(((ListTemplate) car.template()).getActionStrip(), "Clear"));
        assertTrue(PlaceStore.recents(phone.get()).isEmpty());
        assertEquals("Places you navigate to appear here",
                ((ListTemplate) car.template()).getSingleList().getNoItemsMessage().toString());
    }

    @Test
    public void aSubmitWithoutAResultAsksForAPickInTheCustomerApp() {
        CarHost.click(CarHost.action(((NavigationTemplate) car.template()).getActionStrip(), "Search"));
        // A submit with no result picked leaves the search screen on top, shows a toast and sends
        // nothing.
        car.submit("somewhere unknown");
        assertTrue(car.top() instanceof GuardRouteSearchScreen);
        assertEquals("Pick one of the results", car.app().getToastsShown().get(0).toString());
        assertTrue(CarScreensTest.carActions().isEmpty());
    }
}
