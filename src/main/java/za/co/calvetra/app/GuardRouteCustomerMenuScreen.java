/*
 * Builds the customer car menu as a list of rows, each of which runs a car action or pushes
 * another screen. The list is rebuilt on each onGetTemplate call, so End navigation appears only
 * while navigation is active and Cancel SOS only while an alert exists. Actions that end a trip,
 * start the activity flow or cancel an SOS go through GuardRouteConfirmScreen first. Mute and
 * recentre act at once and then pop the menu.
 */
package za.co.calvetra.app;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

final class GuardRouteCustomerMenuScreen extends Screen {
    GuardRouteCustomerMenuScreen(@NonNull CarContext carContext) {
        super(carContext);
    }

    @NonNull
    private Row row(@NonNull String title, @NonNull String detail, @NonNull Runnable action) {
        return new Row.Builder()
                .setTitle(title)
                .addText(detail)
                .setOnClickListener(action::run)
                .build();
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        ItemList.Builder menu = new ItemList.Builder();
        if (GuardRouteAutoState.isNavigationActive()) {
            menu.addItem(row("End navigation", "Stop the route on the car and the phone",
                    () -> getScreenManager().push(new GuardRouteConfirmScreen(
                            getCarContext(),
                            "End navigation?",
                            "The route stops. An active SOS stays on until you cancel it.",
                            "End navigation",
                            () -> {
                                // The car side stops navigation first, then asks the phone side to
                                // end the trip.
                                GuardRouteAutoState.stopNavigation();
                                GuardRouteAutoState.runCarAction("endTrip");
                            }
                    ))));
        }

        menu.addItem(row("Recent places", "Your last destinations",
                () -> getScreenManager().push(new GuardRouteRecentScreen(getCarContext()))));
        menu.addItem(row("Activity alert", "Starts the armed-response activity flow",
                () -> getScreenManager().push(new GuardRouteConfirmScreen(
                        getCarContext(),
                        "Activity activation",
                        "Guard Route opens the activity flow on your phone.",
                        "Continue",
                        () -> GuardRouteAutoState.runCarAction("activityAlert")
                ))));
        menu.addItem(row("Mute or unmute voice", "Turn spoken directions off or on", () -> {
            // One mute action serves both directions, so the toast does not state the new setting.
            GuardRouteAutoState.runCarAction("mute");
            GuardRoutePlacesCar.toast(getCarContext(), "Voice toggled");
            getScreenManager().pop();
        }));
        menu.addItem(row("Recentre map", "Follow your position again", () -> {
            GuardRouteAutoState.runCarAction("recenter");
            // Popping returns to the previous screen once the action has been sent.
            getScreenManager().pop();
        }));
        // hasAlert is read only when the template is built, so this row shows the alert state at
        // that moment.
        if (GuardRouteAutoState.hasAlert()) {
            menu.addItem(row("Cancel SOS", "Stops navigation and cancels active alerts",
                    () -> getScreenManager().push(new GuardRouteConfirmScreen(
                            getCarContext(),
                            "Cancel the SOS?",
                            "Only cancel if you are safe.",
                            "Cancel SOS",
                            () -> GuardRouteAutoState.runCarAction("cancel")
                    ))));
        }

        return new ListTemplate.Builder()
                .setSingleList(menu.build())
                .setTitle("Guard Route")
                .setHeaderAction(Action.BACK)
                .build();
    }
}
