/*
 * Car list of the stored recent places, capped at the host list limit; each row navigates to its
 * place through the shared navigate helper. A Clear action, shown only while recents exist,
 * empties the store and redraws. The screen also redraws on every resume.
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

import java.util.List;

/** Recent destinations, with one-tap navigation. */
final class GuardRouteRecentScreen extends Screen {
    GuardRouteRecentScreen(CarContext context) {
        super(context);
        GuardRoutePlacesCar.refreshOnResume(this);
    }

    @Override
    public Template onGetTemplate() {
        List<PlaceStore.Place> recents = PlaceStore.recents(getCarContext());
        int limit = GuardRoutePlacesCar.listLimit(getCarContext());
        ItemList.Builder list = new ItemList.Builder();
        // Stops at whichever is smaller, the number of recents or the limit: 9 recents with a
        // limit of 6 show the first 6.
        for (int index = 0; index < recents.size() && index < limit; index++) {
            PlaceStore.Place place = recents.get(index);
            list.addItem(new Row.Builder()
                    .setTitle(place.name)
                    .addText(place.address.isEmpty() ? "Recent destination" : place.address)
                    .setOnClickListener(() -> GuardRoutePlacesCar
                            .navigate(getCarContext(), this, place.name, place.address,
                                    place.lat, place.lng))
                    .build());
        }
        // Because the limit is at least 1, an empty store is the only way to get no rows, so the
        // message is set only then.
        if (recents.isEmpty()) {
            list.setNoItemsMessage("Places you navigate to appear here");
        }
        ListTemplate.Builder builder = new ListTemplate.Builder()
                .setSingleList(list.build())
                .setTitle("Recent places")
                .setHeaderAction(Action.BACK);
        if (!recents.isEmpty()) {
            builder.setActionStrip(new ActionStrip.Builder()
                    .addAction(new Action.Builder().setTitle("Clear").setOnClickListener(() -> {
                        PlaceStore.clearRecents(getCarContext());
                        // The rebuilt template sees no recents, so it shows the empty message and
                        // drops the Clear strip.
                        invalidate();
                    }).build())
                    .build());
        }
        return builder.build();
    }
}
