/*
 * Exercises the customer car screens with a launched phone activity whose page is marked as
 * loaded. Actions from the car therefore arrive in its web layer as carAction window events.
 * @Before gives each test a fresh phone and car, and @After stops and destroys both, so a test
 * that replaces either one must leave the field pointing at the live object. Tests move through
 * the screen stack by clicking template actions and list rows, then read the newest carAction. The
 * map action strip keeps fixed positions: 1 recentres, 2 reports a hazard and 3 opens SOS.
 */
package za.co.calvetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.car.app.model.Action;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.core.graphics.drawable.IconCompat;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The customer app's car screens, driven by the Android Auto host, with the phone app running. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarScreensTest {
    private ActivityController<MainActivity> phone;
    private CarHost car;

    @Before
    public void start() {
        // The page is marked as loaded before the car starts, so actions go straight to the web
        // layer instead of being held for later.
        phone = AppHost.launch();
        AppHost.pageLoaded(phone.get());
        car = CarHost.start();
    }

    @After
    public void stop() {
        car.stop();
        phone.destroy();
    }

    /** The actions the phone's web layer received from the car, oldest first. */
    static List<String> carActions() {
        // Rebuilt from every carAction event on each call. optString turns an event without an
        // action key into the empty string.
        String[] actions = AppHost.windowEvents("carAction").stream()
                .map(event -> event.optString("action")).toArray(String[]::new);
        return Arrays.asList(actions);
    }

    static String lastCarAction() {
        List<String> actions = carActions();
        // Returns null when no event arrived, so an assertEquals against an expected action fails
        // instead of throwing.
        return actions.isEmpty() ? null : actions.get(actions.size() - 1);
    }

    private static List<double[]> route() {
        return Arrays.asList(new double[] {-26.2041, 28.0473}, new double[] {-26.1952, 28.0341}, new double[] {-26.1076, 28.0567});
    }

    @Test
    public void sessionShowsTheCustomerLayoutWithTheProjectsMapIcons() {
        // A release build accepts only the allowlisted Android Auto hosts.
        assertTrue(Robolectric.setupService(GuardRouteCarAppService.class).createHostValidator()
                .getAllowedHosts().containsKey("com.google.android.projection.gearhead"));
        assertTrue(car.top() instanceof GuardRouteNavigationScreen);
        NavigationTemplate idle = car.template();
        // In order the four map actions are search, recentre, hazard and SOS. The later tests
        // click them by index.
        assertEquals(4, idle.getMapActionStrip().getActions().size());
        Action search = idle.getMapActionStrip().getActions().get(0);
        // The search icon is a 96 px bitmap. The pixel at (48, 20) is ORed with 0xFF000000, so
        // only its RGB is compared whatever its alpha.
        Bitmap icon = ((IconCompat) search.getIcon().getIcon()).getBitmap();
        assertEquals(96, icon.getWidth());
        assertEquals(Color.rgb(0x1E, 0x6F, 0xD9), icon.getPixel(48, 20) | 0xFF000000);
        // CarHost.titles ends every title with ';', so two actions give "Menu;Search;".
        assertEquals("Menu;Search;", CarHost.titles(idle.getActionStrip()));

        // Setting a route swaps Search for End. The template is fetched again, not reused.
        GuardRouteAutoState.setRoute(route(), true, "Sandton City");
        NavigationTemplate active = car.template();
        assertEquals("Menu;End;", CarHost.titles(active.getActionStrip()));
    }

    @Test
    public void nightModeFollowsTheCar() {
        assertFalse(GuardRouteAutoState.isNightMode());
        // The car is stopped, the night qualifier is set and a new car is started, which @After
        // then stops. Night mode is not expected to change on a running car.
        car.stop();
        RuntimeEnvironment.setQualifiers("+night");
        car = CarHost.start();
        assertTrue(GuardRouteAutoState.isNightMode());
    }

    @Test
    public void theHostsStopEndsTheTripOnThePhone() {
        GuardRouteAutoState.setRoute(route(), true, "Sandton City");
        // The host's stop callback, followed by idle, both ends navigation in the car state and
        // sends endTrip to the phone.
        car.navigation().getNavigationManagerCallback().onStopNavigation();
        AppHost.idle();
        assertFalse(GuardRouteAutoState.isNavigationActive());
        assertEquals("endTrip", lastCarAction());
    }

    @Test
    public void carActionsReachTheRunningApp() {
        CarHost.click(((NavigationTemplate) car.template()).getMapActionStrip().getActions().get(1));
        assertEquals("recenter", lastCarAction());
    }

    @Test
    public void withNoAppRunningACarActionStartsThePhoneAppWhichHandsItOn() {
        // With the activity destroyed, the action cannot be delivered. runCarAction instead starts
        // an activity with the CAR_ACTION intent and the action in an extra.
        phone.destroy();
        GuardRouteAutoState.runCarAction("mute");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("za.co.calvetra.fleet.CAR_ACTION", started.getAction());
        assertEquals("mute", started.getStringExtra("carAction"));
        // phone is reassigned so that @After destroys this new activity. The action is held back
        // until the page loads, so no event exists before pageLoaded.
        phone = AppHost.launch(started);
        assertTrue(AppHost.windowEvents("carAction").isEmpty());
        AppHost.pageLoaded(phone.get());
        assertEquals("mute", lastCarAction());
    }

    @Test
    public void hazardReportOffersTenHazardsAndSendsTheChosenTag() {
        CarHost.click(((NavigationTemplate) car.template()).getMapActionStrip().getActions().get(2));
        ListTemplate hazards = car.template();
        assertEquals(10, hazards.getSingleList().getItems().size());
        // The row "Traffic light out" sends the tag "broken traffic light" as hazard|tag, and the
        // screen pops back to navigation.
        CarHost.click(CarHost.row(hazards.getSingleList(), "Traffic light out"));
        assertEquals("hazard|broken traffic light", lastCarAction());
        assertTrue(car.top() instanceof GuardRouteNavigationScreen);
    }

    @Test
    public void sosAsksForConfirmationThenSendsTheService() {
        CarHost.click(((NavigationTemplate) car.template()).getMapActionStrip().getActions().get(3));
        ListTemplate services = car.template();
        assertEquals("Ambulance;Armed response;Vehicle tracking;", CarHost.rowTitles(services.getSingleList()));
        CarHost.click(CarHost.row(services.getSingleList(), "Armed response"));
        MessageTemplate confirm = car.template();
        // Choosing a service only opens the confirmation. Nothing is sent until its first action
        // confirms.
        assertTrue(carActions().isEmpty());
        CarHost.click(confirm.getActions().get(0));
        // Armed response is sent as voiceSOS|armed| with an empty last field.
        assertEquals("voiceSOS|armed|", lastCarAction());
        assertTrue(car.top() instanceof GuardRouteNavigationScreen);
    }

    @Test
    public void confirmScreenCancelSendsNothing() {
        CarHost.click(((NavigationTemplate) car.template()).getMapActionStrip().getActions().get(3));
        CarHost.click(CarHost.row(((ListTemplate) car.template()).getSingleList(), "Ambulance"));
        MessageTemplate confirm = car.template();
        // The second action cancels. It pops only the confirmation, so the SOS list is on top
        // again.
        CarHost.click(confirm.getActions().get(1));
        assertTrue(carActions().isEmpty());
        assertTrue(car.top() instanceof GuardRouteSosScreen);
    }

    @Test
    public void customerMenuOffersItsActions() {
        // With both a route and an alert set, the menu gains the End navigation and Cancel SOS
        // rows, giving six rows in all.
        GuardRouteAutoState.setRoute(route(), true, "Sandton City");
        GuardRouteAutoState.setAlert("SOS active", "Armed response on the way");
        CarHost.click(CarHost.action(((NavigationTemplate) car.template()).getActionStrip(), "Menu"));
        ListTemplate menu = car.template();
        assertEquals("End navigation;Recent places;Activity alert;Mute or unmute voice;Recentre map;Cancel SOS;",
                CarHost.rowTitles(menu.getSingleList()));
        CarHost.click(CarHost.row(menu.getSingleList(), "Mute or unmute voice"));
        // Mute needs no confirmation, while Cancel SOS and End navigation below each go through a
        // message whose first action confirms.
        assertEquals("mute", lastCarAction());
        assertTrue(car.top() instanceof GuardRouteNavigationScreen);

        CarHost.click(CarHost.action(((NavigationTemplate) car.template()).getActionStrip(), "Menu"));
        CarHost.click(CarHost.row(((ListTemplate) car.template()).getSingleList(), "Cancel SOS"));
        CarHost.click(((MessageTemplate) car.template()).getActions().get(0));
        assertEquals("cancel", lastCarAction());

        CarHost.click(CarHost.action(((NavigationTemplate) car.template()).getActionStrip(), "Menu"));
        CarHost.click(CarHost.row(((ListTemplate) car.template()).getSingleList(), "End navigation"));
        CarHost.click(((MessageTemplate) car.template()).getActions().get(0));
        assertEquals("endTrip", lastCarAction());
        assertFalse(GuardRouteAutoState.isNavigationActive());
    }
}
