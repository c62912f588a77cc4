/*
 * Checks place search and the saved places store. Searches go through the NativeMaps searchPlaces
 * call and through PlacesSearch.search, against providers served on this machine by PlacesServer,
 * which the class starts once before any test. Saved slots and recents are changed through
 * placesAction and through PlaceStore directly, then read back through slots, recents and toJson.
 * Each test runs on a freshly launched activity, which also serves as the Context for the store.
 */
package za.co.calvetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Place search against the stand-in providers, and the saved places and recents. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    private ActivityController<MainActivity> app;

    @BeforeClass
    public static void providers() {
        // Started before any activity; it returns at once when something already listens on its
        // port, so a server started earlier in the run is reused.
        PlacesServer.start();
    }

    @Before
    public void launch() {
        app = AppHost.launch();
        AppHost.pageLoaded(app.get());
    }

    @After
    public void close() {
        app.destroy();
    }

    private JSONObject call(String method, String options) {
        // Returns only the answer's data object, since every call in this class is expected to
        // succeed.
        return AppHost.data(app.get(), "NativeMaps", method, options);
    }

    private static String names(List<PlacesSearch.Result> results) {
        // Appends a semicolon after each name, so the order and the count can be compared as one
        // string.
        StringBuilder names = new StringBuilder();
        for (PlacesSearch.Result result : results) names.append(result.name).append(';');
        return names.toString();
    }

    @Test
    public void searchPlacesAnswersMatchingPlacesNearestFirst() {
        // With a position given, the three matches come nearest first, and the nearest carries its
        // address, category and exact coordinates.
        JSONArray items = call("searchPlaces", "{\"query\":\"hospital\",\"lat\":-26.18,\"lng\":28.02}").optJSONArray("items");
        assertEquals(3, items.length());
        JSONObject nearest = items.optJSONObject(0);
        assertEquals("Milpark Hospital", nearest.optString("name"));
        assertEquals("9 Guild Rd, Parktown West, Johannesburg, 2193", nearest.optString("address"));
        assertEquals("Hospital", nearest.optString("category"));
        assertEquals(-26.1796, nearest.optDouble("lat"), 1e-9);
        assertEquals(28.0185, nearest.optDouble("lng"), 1e-9);
        assertEquals("Groote Schuur Hospital", items.optJSONObject(2).optString("name"));

        // A query of one letter between spaces, with no position, yields an empty list.
        assertEquals(0, call("searchPlaces", "{\"query\":\" h \"}").optJSONArray("items").length());
    }

    @Test
    public void providersAreAskedInOrderAndTheirDuplicatesKeptOnce() {
        Context context = app.get();
        // Google answers first with its category; Mapbox's and Nominatim's copies of the same
        // places are dropped. Without a position the providers' order stays.
        List<PlacesSearch.Result> results = PlacesSearch.search(context, "hospital", null);
        assertEquals("Charlotte Maxeke Johannesburg Academic Hospital;Milpark Hospital;Groote Schuur Hospital;", names(results));
        assertEquals("Hospital", results.get(0).category);
        // From Cape Town the same places come nearest first.
        assertEquals("Groote Schuur Hospital;Milpark Hospital;Charlotte Maxeke Johannesburg Academic Hospital;",
                names(PlacesSearch.search(context, "hospital", new double[] {-33.92, 18.42})));
        // A query that no provider matches gives an empty list, not an error.
        assertEquals(0, PlacesSearch.search(context, "no such place anywhere", null).size());
    }

    @Test
    public void placesActionAnswersTheChangedStore() {
        // With no op the store is only read: four default slots from Home to Other, none of them
        // filled, so no lat.
        JSONArray slots = call("placesAction", "{}").optJSONArray("slots");
        assertEquals("Home", slots.optJSONObject(0).optString("name"));
        assertEquals("Other", slots.optJSONObject(3).optString("name"));
        assertFalse(slots.optJSONObject(0).has("lat"));

        // Saving into slot 1 fills its position but keeps its name Work. Renaming changes only the
        // name, and clearing drops the position but keeps the new name.
        JSONObject saved = call("placesAction", "{\"op\":\"saveSlot\",\"index\":1,\"address\":\"83 Rivonia Rd\",\"lat\":-26.1076,\"lng\":28.0567}");
        assertEquals("Work", saved.optJSONArray("slots").optJSONObject(1).optString("name"));
        assertEquals(-26.1076, saved.optJSONArray("slots").optJSONObject(1).optDouble("lat"), 1e-9);
        JSONObject renamed = call("placesAction", "{\"op\":\"renameSlot\",\"index\":1,\"name\":\"Head office\"}");
        assertEquals("Head office", renamed.optJSONArray("slots").optJSONObject(1).optString("name"));
        JSONObject cleared = call("placesAction", "{\"op\":\"clearSlot\",\"index\":1}");
        assertEquals("Head office", cleared.optJSONArray("slots").optJSONObject(1).optString("name"));
        assertFalse(cleared.optJSONArray("slots").optJSONObject(1).has("lat"));

        // Each op answers the whole changed store, so recents can be read right after
        // recordRecent.
        JSONObject recorded = call("placesAction", "{\"op\":\"recordRecent\",\"name\":\"Rosebank Mall\",\"address\":\"50 Bath Ave\",\"lat\":-26.1456,\"lng\":28.0437}");
        assertEquals("Rosebank Mall", recorded.optJSONArray("recents").optJSONObject(0).optString("name"));
        assertEquals(0, call("placesAction", "{\"op\":\"clearRecents\"}").optJSONArray("recents").length());
    }

    @Test
    public void recentsAreNewestFirstWithoutRepeatsAndAtMostTwelve() throws Exception {
        Context context = app.get();
        // Fourteen adds, with latitudes from -26.00 to -26.13, leave only the newest twelve: Place
        // 13 down to Place 2.
        for (int i = 0; i < 14; i++) PlaceStore.addRecent(context, "Place " + i, "", -26 - i / 100.0, 28);
        // place 5 repeats Place 5's position, and its name but for case. It replaces that entry at
        // the front instead of adding a thirteenth, so the list stays at twelve.
        PlaceStore.addRecent(context, "place 5", "", -26.05, 28);
        List<PlaceStore.Place> recents = PlaceStore.recents(context);
        assertEquals(12, recents.size());
        assertEquals("place 5", recents.get(0).name);
        assertEquals("Place 13", recents.get(1).name);
        // Splitting the JSON on lace 5 followed by a quote gives one piece more than the number of
        // matches, so 1 means a single such entry remains.
        assertEquals(1, PlaceStore.toJson(context).toString().split("lace 5\"").length - 1);

        // A blank name falls back to the address.
        PlaceStore.addRecent(context, " ", "12 Oak Ave", -26.3, 28.1);
        assertEquals("12 Oak Ave", PlaceStore.recents(context).get(0).name);
        // A NaN latitude, or an empty name with an empty address, is not recorded, so the front
        // entry stays.
        PlaceStore.addRecent(context, "Nowhere", "", Double.NaN, 28.1);
        PlaceStore.addRecent(context, "", "", -26.3, 28.2);
        assertEquals("12 Oak Ave", PlaceStore.recents(context).get(0).name);
    }

    @Test
    public void slotsChangeOnlyWithUsableValues() throws Exception {
        Context context = app.get();
        PlaceStore.saveSlot(context, 0, "Mom", "1 Main Rd", -26.1, 28.1);
        // A null name keeps the slot's name while the address and position change.
        PlaceStore.saveSlot(context, 0, null, "2 Main Rd", -26.2, 28.2);
        assertEquals("Mom", PlaceStore.slots(context)[0].name);
        assertEquals("2 Main Rd", PlaceStore.slots(context)[0].address);
        // A NaN latitude refuses the whole save, index 4 lies outside the four slots and is
        // ignored, and a blank rename leaves the name as it was.
        PlaceStore.saveSlot(context, 0, "Dad", "3 Main Rd", Double.NaN, 28.3);
        PlaceStore.saveSlot(context, 4, "Gym", "4 Main Rd", -26.4, 28.4);
        PlaceStore.renameSlot(context, 0, "  ");
        assertEquals("Mom", PlaceStore.slots(context)[0].name);
        assertEquals("2 Main Rd", PlaceStore.slots(context)[0].address);
        assertEquals(4, PlaceStore.slots(context).length);

        // Clearing keeps the name but empties the place, so filled() is false and toJson writes no
        // lat.
        PlaceStore.clearSlot(context, 0);
        PlaceStore.Place cleared = PlaceStore.slots(context)[0];
        assertEquals("Mom", cleared.name);
        assertFalse(cleared.filled());
        JSONObject slot = PlaceStore.toJson(context).getJSONArray("slots").getJSONObject(0);
        assertEquals("Mom", slot.getString("name"));
        assertFalse(slot.has("lat"));
    }
}
