/*
 * Reuses the car search template as a text field for renaming one saved slot. It starts with the
 * slot's current name and tracks each edit. On submit it stores the trimmed text, cut to 40
 * characters, shows a toast and pops back.
 */
package za.co.calvetra.app;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.model.Template;

final class GuardRouteRenameScreen extends Screen {
    private final int index;
    private String text;

    GuardRouteRenameScreen(CarContext context, int index) {
        super(context);
        this.index = index;
        text = PlaceStore.slots(context)[index].name;
    }

    @Override
    public Template onGetTemplate() {
        SearchTemplate.SearchCallback callback = new SearchTemplate.SearchCallback() {
            @Override
            public void onSearchTextChanged(String value) {
                // Keeping the typed text means a template rebuild shows what was typed rather than
                // the stored name.
                text = value;
            }

            @Override
            public void onSearchSubmitted(String value) {
                // Blank input such as "   " is ignored and the screen stays open; a 50-character
                // name is cut to its first 40.
                String cleaned = value.trim();
                if (cleaned.isEmpty()) {
                    return;
                }
                if (cleaned.length() > 40) cleaned = cleaned.substring(0, 40);
                PlaceStore.renameSlot(getCarContext(), index, cleaned);
                GuardRoutePlacesCar.toast(getCarContext(), "Renamed to " + cleaned);
                getScreenManager().pop();
            }
        };
        return new SearchTemplate.Builder(callback)
                .setHeaderAction(Action.BACK)
                .setSearchHint("Name, e.g. Head office")
                .setInitialSearchText(text)
                .setShowKeyboardByDefault(true)
                .build();
    }
}
