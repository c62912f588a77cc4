/*
 * Shows a list of ten road hazards on the car screen. Choosing one hands a "hazard|<tag>" action
 * to GuardRouteAutoState.runCarAction, shows a long toast naming the hazard and returns the screen
 * stack to its root. The rows are rebuilt from the fixed table on every template request, and the
 * screen keeps no state of its own.
 */
package za.co.calvetra.app;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

final class GuardRouteHazardScreen extends Screen {

    /**
     * Each pair is the row title followed by the tag sent after "hazard|". For example, "Object or
     * debris" sends "hazard|object", and tags may contain spaces, as in "hazard|broken traffic
     * light".
     */
    private static final String[][] HAZARDS = {
            {"Pothole", "pothole"},
            {"Accident", "accident"},
            {"Object or debris", "object"},
            {"Police", "police"},
            {"Traffic light out", "broken traffic light"},
            {"Flooding", "flooding"},
            {"Animal on the road", "animal"},
            {"Stopped vehicle", "stopped vehicle"},
            {"Traffic jam", "traffic jam"},
            {"Road closed", "road closed"}
    };

    GuardRouteHazardScreen(CarContext context) {
        super(context);
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        ItemList.Builder builder = new ItemList.Builder();

        for (String[] hazard : HAZARDS) {
            String label = hazard[0];
            String tag = hazard[1];

            Row row = new Row.Builder()
                    .setTitle(label)
                    .setOnClickListener(() -> {
                        GuardRouteAutoState.runCarAction("hazard|" + tag);
                        // A toast failure is swallowed, so the report, which has already been
                        // sent, is still followed by the return to the root screen.
                        try {
                            CarToast.makeText(getCarContext(), label + " reported", CarToast.LENGTH_LONG).show();
                        } catch (RuntimeException ignored) {
                        }
                        getScreenManager().popToRoot();
                    })
                    .build();

            builder.addItem(row);
        }

        return new ListTemplate.Builder()
                .setSingleList(builder.build())
                .setTitle("Report a hazard")
                .setHeaderAction(Action.BACK)
                .build();
    }
}
