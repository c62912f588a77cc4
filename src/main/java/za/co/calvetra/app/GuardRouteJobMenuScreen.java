/*
 * Builds the fleet job menu. Three fixed rows push the hazard, saved-place and recent-place
 * screens, an End navigation row follows while navigation is active, and then comes either the
 * current alert with its four job actions or a placeholder row. Navigation and alert state are
 * read from GuardRouteAutoState each time the template is built. Job actions send tags such as
 * "status|en_route" through GuardRouteAutoState.runCarAction.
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

final class GuardRouteJobMenuScreen extends Screen {

    GuardRouteJobMenuScreen(CarContext context) {
        super(context);
    }

    /**
     * Builds a tappable row with one line of text; action::run adapts the Runnable to the row's
     * click listener.
     */
    private Row row(String title, String text, Runnable action) {
        return new Row.Builder()
                .setTitle(title)
                .addText(text)
                .setOnClickListener(action::run)
                .build();
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        ItemList.Builder builder = new ItemList.Builder();

        builder.addItem(row(
                "Report a hazard",
                "Pothole, accident, police, flooding and more",
                () -> getScreenManager().push(new GuardRouteHazardScreen(getCarContext()))
        ));

        builder.addItem(row(
                "Saved places",
                "Base stations and work addresses",
                () -> getScreenManager().push(new GuardRouteSavedScreen(getCarContext()))
        ));

        builder.addItem(row(
                "Recent places",
                "Your last destinations",
                () -> getScreenManager().push(new GuardRouteRecentScreen(getCarContext()))
        ));

        // This shows whenever navigation is active, whatever the alert state. While an alert is
        // up, this menu is how fleet users reach End navigation, so it comes before the alert rows:
        // a host may show only six rows, and the alert strip also offers the last three.
        if (GuardRouteAutoState.isNavigationActive()) {
            builder.addItem(row(
                    "End navigation",
                    "Asks you to confirm first",
                    () -> getScreenManager().push(new GuardRouteConfirmScreen(
                            getCarContext(),
                            "End navigation?",
                            "The route stops. An active SOS alert stays on the screen.",
                            "End navigation",
                            () -> {
                                // Stops navigation before sending "fleetExit", the same two steps
                                // as the fleet End action on the navigation screen.
                                GuardRouteAutoState.stopNavigation();
                                GuardRouteAutoState.runCarAction("fleetExit");
                            }
                    ))
            ));
        }

        String title = GuardRouteAutoState.currentAlertTitle();
        String detail = GuardRouteAutoState.currentAlertDetail();
        // An empty title means no alert. With navigation active and an alert up, the list holds
        // nine rows: the three place rows, End navigation, the alert row and four actions. A
        // six-row host would therefore drop On route, Client seen and Close job.
        if (!title.isEmpty()) {
            // The alert row has no click listener. It only shows the title and the detail, or a
            // default line when the detail is empty.
            builder.addItem(new Row.Builder()
                    .setTitle(title)
                    .addText(detail.isEmpty() ? "Active Guard Route alert" : detail)
                    .build());
            builder.addItem(row(
                    "Navigate to the SOS",
                    "Open the route to the user",
                    () -> {
                        // Each quick action pops back to the previous screen after sending its
                        // tag, while Close job goes through a confirm screen instead.
                        GuardRouteAutoState.runCarAction("fleetNavigate");
                        getScreenManager().pop();
                    }
            ));
            builder.addItem(row(
                    "On route",
                    "Tell dispatch you are on your way",
                    () -> {
                        GuardRouteAutoState.runCarAction("status|en_route");
                        getScreenManager().pop();
                    }
            ));
            builder.addItem(row(
                    "Client seen",
                    "Tell dispatch you have contact",
                    () -> {
                        GuardRouteAutoState.runCarAction("status|on_scene");
                        getScreenManager().pop();
                    }
            ));
            builder.addItem(row(
                    "Close job",
                    "Asks you to confirm first",
                    () -> getScreenManager().push(new GuardRouteConfirmScreen(
                            getCarContext(),
                            "Close this job?",
                            "Dispatch is told the response is complete.",
                            "Close job",
                            () -> GuardRouteAutoState.runCarAction("status|closed")
                    ))
            ));
        } else {
            builder.addItem(new Row.Builder()
                    .setTitle("No active alert")
                    .addText("New Guard Route SOS alerts appear here.")
                    .build());
        }

        return new ListTemplate.Builder()
                .setSingleList(builder.build())
                .setTitle("Guard Route Fleet")
                .setHeaderAction(Action.BACK)
                .build();
    }
}
