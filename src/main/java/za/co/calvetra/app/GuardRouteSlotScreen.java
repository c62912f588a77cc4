/*
 * Car list of actions for one saved slot, rebuilt from PlaceStore on every draw and on resume.
 * Navigate and Remove appear only for a filled slot. Rename and Add/Replace address push the
 * rename screen and slot-mode search for the same index.
 */
package za.co.calvetra.app;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

/** Simple overwrite/rename/remove controls for one personal place. */
final class GuardRouteSlotScreen extends Screen {
    private final int index;

    GuardRouteSlotScreen(CarContext context, int index) {
        super(context);
        this.index = index;
        GuardRoutePlacesCar.refreshOnResume(this);
    }

    /**
     * Turns a Runnable into a row click listener via a method reference, so every row is a title,
     * one text line and an action.
     */
    private Row row(String title, String text, Runnable action) {
        return new Row.Builder().setTitle(title).addText(text)
                .setOnClickListener(action::run).build();
    }

    @Override
    public Template onGetTemplate() {
        // Read on every rebuild, so returning from rename or search shows the new name or address.
        PlaceStore.Place place = PlaceStore.slots(getCarContext())[index];
        ItemList.Builder list = new ItemList.Builder();
        if (place.filled()) {
            list.addItem(row("Navigate here", place.address.isEmpty()
                    ? place.name : place.address, () -> GuardRoutePlacesCar.navigate(
                    getCarContext(), this, place.name, place.address, place.lat, place.lng)));
        }
        list.addItem(row("Rename", "Change the name \"" + place.name + "\"", () ->
                getScreenManager().push(new GuardRouteRenameScreen(getCarContext(), index))));
        // The title depends on whether the slot has an address, but both paths open the same
        // slot-mode search.
        list.addItem(row(place.filled() ? "Replace address" : "Add address",
                "Search for a new address", () -> getScreenManager().push(
                new GuardRouteSearchScreen(getCarContext(), index))));
        if (place.filled()) {
            list.addItem(row("Remove address", "Keeps the name, clears the address", () -> {
                // Clears only the address. The toast uses the name captured before clearing, and
                // pop returns to the saved list, which redraws on resume.
                PlaceStore.clearSlot(getCarContext(), index);
                GuardRoutePlacesCar.toast(getCarContext(), place.name + " cleared");
                getScreenManager().pop();
            }));
        }
        return new ListTemplate.Builder().setSingleList(list.build())
                .setTitle(place.name).setHeaderAction(Action.BACK).build();
    }
}
