/*
 * Car list of three emergency services. Tapping one pushes a confirm screen, and only that
 * screen's confirm action sends a "voiceSOS|id|" action through GuardRouteAutoState and shows a
 * toast.
 */
package za.co.calvetra.app;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

/** SOS service picker; each choice asks for confirmation before the alert is sent. */
final class GuardRouteSosScreen extends Screen {
    /**
     * Each entry is {row title, id placed in the action, subtitle}; choosing the second entry
     * sends "voiceSOS|armed|".
     */
    private static final String[][] SERVICES = {
        {"Ambulance", "ambulance", "Medical emergency"},
        {"Armed response", "armed", "Security emergency"},
        {"Vehicle tracking", "tracking", "Stolen or hijacked vehicle"}
    };

    GuardRouteSosScreen(CarContext context) { super(context); }

    @Override
    public Template onGetTemplate() {
        ItemList.Builder list = new ItemList.Builder();
        for (String[] service : SERVICES) {
            // Copied to locals so the nested lambdas capture this row's values.
            String title = service[0];
            String id = service[1];
            list.addItem(new Row.Builder().setTitle(title).addText(service[2])
                    .setOnClickListener(() -> getScreenManager().push(
                            new GuardRouteConfirmScreen(getCarContext(), "Send Guard Route SOS?",
                                    title + " will be alerted with your live location.",
                                    "Send SOS", () -> {
                                        GuardRouteAutoState.runCarAction("voiceSOS|" + id + "|");
                                        // The toast follows the call directly; nothing here checks
                                        // whether the action was delivered.
                                        GuardRoutePlacesCar.toast(getCarContext(), "SOS request sent");
                                    })))
                    .build());
        }
        return new ListTemplate.Builder().setSingleList(list.build())
                .setTitle("Guard Route SOS").setHeaderAction(Action.BACK).build();
    }
}
