/*
 * Drives an Android Auto session for the tests from outside, as the car host would. start binds
 * GuardRouteCarAppService through Robolectric, gives its session a TestCarContext with a host
 * handshake, and moves both the session and the car context's lifecycle to resumed. Clicks, typing
 * and submits go through the click and search delegates, and each is followed by idling the main
 * looper so that posted work has run before a test reads screens(), navigation() or app(). stop
 * moves both lifecycles to destroyed.
 */
package za.co.calvetra.app;

import android.content.Intent;

import androidx.car.app.HandshakeInfo;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.Item;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.model.Template;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.car.app.testing.navigation.TestNavigationManager;
import androidx.car.app.versioning.CarAppApiLevels;
import androidx.lifecycle.Lifecycle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The Android Auto host for the tests and the start examples: it binds the car app service, runs
 * a session through app-testing, and clicks, types and stops as the car does.
 */
final class CarHost {
    /**
     * No callback method is overridden; the delegates need a callback, and the tests do not check
     * its result.
     */
    private static final OnDoneCallback DONE = new OnDoneCallback() {};
    /**
     * Package-private, so tests can reach other car services and settings directly.
     */
    final TestCarContext context;
    private final SessionController controller;

    private CarHost(TestCarContext context, SessionController controller) {
        this.context = context;
        this.controller = controller;
    }

    static CarHost start() {
        AppHost.startProcess();
        Session session = Robolectric.setupService(GuardRouteCarAppService.class).onCreateSession();
        TestCarContext context = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());
        // The host's handshake, which settles the Car App API level.
        context.updateHandshakeInfo(new HandshakeInfo("com.google.android.projection.gearhead", CarAppApiLevels.getLatest()));
        // The session starts from an empty intent, as a plain launch from the car would.
        SessionController controller = new SessionController(session, context, new Intent());
        controller.moveToState(Lifecycle.State.RESUMED);
        // The screens follow the car context's lifecycle, which app-testing leaves to the host.
        context.getLifecycleOwner().getRegistry().setCurrentState(Lifecycle.State.RESUMED);
        // Runs whatever the first screen posted to the main looper while it started.
        AppHost.idle();
        return new CarHost(context, controller);
    }

    void stop() {
        // Tears down in the reverse order of start: the session first, then the car context's
        // lifecycle.
        controller.moveToState(Lifecycle.State.DESTROYED);
        context.getLifecycleOwner().getRegistry().setCurrentState(Lifecycle.State.DESTROYED);
        AppHost.idle();
    }

    TestScreenManager screens() {
        // The app-testing managers record what the app pushed, set or showed, so tests can read
        // them back.
        return context.getCarService(TestScreenManager.class);
    }

    TestNavigationManager navigation() {
        return context.getCarService(TestNavigationManager.class);
    }

    TestAppManager app() {
        return context.getCarService(TestAppManager.class);
    }

    Screen top() {
        return screens().getTop();
    }

    @SuppressWarnings("unchecked")
    <T extends Template> T template() {
        // The template is built anew on each call, so it reflects the state as it is now.
        return (T) top().onGetTemplate();
    }

    static Action action(ActionStrip strip, String title) {
        for (Action action : strip.getActions()) {
            // Actions that show only an icon have no title and are skipped.
            if (action.getTitle() != null && title.equals(action.getTitle().toString())) return action;
        }
        // The message lists the titles that were present, which shows at once what the strip held.
        throw new AssertionError("no action " + title + " in " + titles(strip));
    }

    static String titles(ActionStrip strip) {
        StringBuilder titles = new StringBuilder();
        for (Action action : strip.getActions()) titles.append(action.getTitle()).append(';');
        return titles.toString();
    }

    static Row row(ItemList list, String title) {
        for (Item item : list.getItems()) {
            if (item instanceof Row && title.equals(((Row) item).getTitle().toString())) return (Row) item;
        }
        throw new AssertionError("no row " + title);
    }

    static String rowTitles(ItemList list) {
        StringBuilder titles = new StringBuilder();
        // Every item is cast to Row, so this is only meant for lists made of rows.
        for (Item item : list.getItems()) titles.append(((Row) item).getTitle()).append(';');
        return titles.toString();
    }

    static void click(Action action) {
        // Idling afterwards lets the work the click handler posted finish before the test looks.
        action.getOnClickDelegate().sendClick(DONE);
        AppHost.idle();
    }

    static void click(Row row) {
        row.getOnClickDelegate().sendClick(DONE);
        AppHost.idle();
    }

    void type(String text) {
        ((SearchTemplate) template()).getSearchCallbackDelegate().sendSearchTextChanged(text, DONE);
        AppHost.idle();
    }

    /** Types as the driver does and waits for the lookup that follows the pause in typing. */
    ItemList lookUp(String text) {
        type(text);
        // Polls for up to ten seconds; returning null while the list is still empty keeps the wait
        // going.
        return AppHost.await(() -> {
            ItemList results = ((SearchTemplate) template()).getItemList();
            return results.getItems().isEmpty() ? null : results;
        }, 10_000);
    }

    void submit(String text) {
        ((SearchTemplate) template()).getSearchCallbackDelegate().sendSearchSubmitted(text, DONE);
        AppHost.idle();
    }
}
