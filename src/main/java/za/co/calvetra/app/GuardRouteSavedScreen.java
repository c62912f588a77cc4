/*
 * Car list of the saved place slots from PlaceStore, followed by a fixed row that opens recent
 * places. Tapping an empty slot opens address search for it. A filled slot navigates in normal
 * mode and opens its edit screen in edit mode. The Edit/Done action toggles the mode and rebuilds;
 * the list also rebuilds on resume.
 */
package za.co.calvetra.app;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

/** Saved personal places, plus a link to recent places. */
final class GuardRouteSavedScreen extends Screen {
    /**
     * Edit mode belongs to this screen instance only and starts off.
     */
    private boolean editing;

    GuardRouteSavedScreen(CarContext context) {
        super(context);
        GuardRoutePlacesCar.refreshOnResume(this);
    }

    @Override
    public Template onGetTemplate() {
        PlaceStore.Place[] places = PlaceStore.slots(getCarContext());
        ItemList.Builder list = new ItemList.Builder();
        for (int index = 0; index < places.length; index++) {
            PlaceStore.Place place = places[index];
            Row.Builder row = new Row.Builder().setTitle(place.name);
            if (place.filled()) {
                row.addText(place.address.isEmpty() ? "Saved location" : place.address);
            } else {
                row.addText("Empty - tap to add an address");
            }
            // Copied to an effectively final local so the click lambda captures this row's slot
            // number.
            int slot = index;
            row.setOnClickListener(() -> {
                // Empty slots always go to address search, even in edit mode.
                if (!place.filled()) {
                    getScreenManager().push(new GuardRouteSearchScreen(getCarContext(), slot));
                } else if (editing) {
                    getScreenManager().push(new GuardRouteSlotScreen(getCarContext(), slot));
                } else {
                    GuardRoutePlacesCar.navigate(getCarContext(), this, place.name, place.address,
                            place.lat, place.lng);
                }
            });
            list.addItem(row.build());
        }
        list.addItem(new Row.Builder()
                .setTitle("Recent places")
                .addText("Your last destinations")
                .setOnClickListener(() -> getScreenManager().push(
                        new GuardRouteRecentScreen(getCarContext())))
                .build());

        // The label names the state a tap switches to ("Edit" while browsing, "Done" while
        // editing). invalidate then rebuilds the rows, the title and this label.
        Action edit = new Action.Builder()
                .setTitle(editing ? "Done" : "Edit")
                .setOnClickListener(() -> {
                    editing = !editing;
                    invalidate();
                })
                .build();
        return new ListTemplate.Builder()
                .setSingleList(list.build())
                .setTitle(editing ? "Edit saved places" : "Places")
                .setHeaderAction(Action.BACK)
                .setActionStrip(new ActionStrip.Builder().addAction(edit).build())
                .build();
    }
}
