package za.co.calvetra.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saved places and recent destinations, shared by the car screens and NativeMaps.placesAction.
 * Both lists are kept as JSON in the app's shared preferences, so they survive restarts. Calls
 * come from the main thread and the plugin thread, so every method holds the class lock.
 */
final class PlaceStore {
    private static final String PREFS = "guard_route_places";
    private static final String SLOTS_KEY = "slots";
    private static final String RECENTS_KEY = "recents";
    /**
     * The fixed slots, in the order the screens index them, with their names until renamed.
     */
    private static final String[] SLOT_NAMES = {"Home", "Work", "Base", "Other"};
    /**
     * The highest list limit the car screens show.
     */
    private static final int MAX_RECENTS = 12;

    private PlaceStore() {}

    /**
     * A place is filled when it has finite coordinates. A filled slot may have an empty address.
     * The name is never empty and the address never null.
     */
    static final class Place {
        final String name;
        final String address;
        final double lat;
        final double lng;

        Place(String name, String address, double lat, double lng) {
            this.name = name;
            this.address = address == null ? "" : address;
            this.lat = lat;
            this.lng = lng;
        }

        boolean filled() {
            return Double.isFinite(lat) && Double.isFinite(lng);
        }

        /** Coordinates are written only when they are numbers, since org.json refuses NaN. */
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject().put("name", name).put("address", address);
            if (filled()) json.put("lat", lat).put("lng", lng);
            return json;
        }

        static Place fromJson(JSONObject json, String fallbackName) {
            String name = json.optString("name", "");
            return new Place(name.trim().isEmpty() ? fallbackName : name, json.optString("address", ""),
                    json.optDouble("lat", Double.NaN), json.optDouble("lng", Double.NaN));
        }
    }

    static synchronized Place[] slots(Context context) {
        JSONArray stored = read(context, SLOTS_KEY);
        Place[] slots = new Place[SLOT_NAMES.length];
        for (int index = 0; index < slots.length; index++) {
            JSONObject json = stored.optJSONObject(index);
            slots[index] = json == null ? new Place(SLOT_NAMES[index], "", Double.NaN, Double.NaN)
                    : Place.fromJson(json, SLOT_NAMES[index]);
        }
        return slots;
    }

    /** Newest first. */
    static synchronized List<Place> recents(Context context) {
        JSONArray stored = read(context, RECENTS_KEY);
        List<Place> recents = new ArrayList<>();
        for (int index = 0; index < stored.length(); index++) {
            JSONObject json = stored.optJSONObject(index);
            if (json != null) recents.add(Place.fromJson(json, json.optString("address", "")));
        }
        return recents;
    }

    /**
     * A blank name falls back to the address. A place without finite coordinates, or with neither
     * name nor address, is not recorded. A place already listed (same name and coordinates to
     * about a metre) moves to the front; only the newest twelve are kept.
     */
    static synchronized void addRecent(Context context, String name, String address,
                                       double lat, double lng) {
        String cleanAddress = address == null ? "" : address.trim();
        String cleanName = name == null || name.trim().isEmpty() ? cleanAddress : name.trim();
        if (!Double.isFinite(lat) || !Double.isFinite(lng) || cleanName.isEmpty()) return;
        Place place = new Place(cleanName, cleanAddress, lat, lng);
        List<Place> recents = recents(context);
        recents.removeIf(other -> samePlace(other, place));
        recents.add(0, place);
        write(context, RECENTS_KEY, recents.subList(0, Math.min(MAX_RECENTS, recents.size())));
    }

    /**
     * A null or blank name keeps the slot's name. Without finite coordinates, or with an index
     * outside the slots, nothing changes.
     */
    static synchronized void saveSlot(Context context, int index, String name, String address,
                                      double lat, double lng) {
        if (!Double.isFinite(lat) || !Double.isFinite(lng)) return;
        updateSlot(context, index, slot -> new Place(
                name == null || name.trim().isEmpty() ? slot.name : name.trim(), address, lat, lng));
    }

    /** A blank name changes nothing. */
    static synchronized void renameSlot(Context context, int index, String name) {
        if (name == null || name.trim().isEmpty()) return;
        updateSlot(context, index, slot -> new Place(name.trim(), slot.address, slot.lat, slot.lng));
    }

    /** Keeps the name, drops the address and coordinates. */
    static synchronized void clearSlot(Context context, int index) {
        updateSlot(context, index, slot -> new Place(slot.name, "", Double.NaN, Double.NaN));
    }

    static synchronized void clearRecents(Context context) {
        write(context, RECENTS_KEY, new ArrayList<>());
    }

    /** {"slots": [...], "recents": [...]}, each place as name, address and, if set, lat and lng. */
    static synchronized JSONObject toJson(Context context) throws JSONException {
        JSONArray slots = new JSONArray();
        for (Place slot : slots(context)) slots.put(slot.toJson());
        JSONArray recents = new JSONArray();
        for (Place recent : recents(context)) recents.put(recent.toJson());
        return new JSONObject().put("slots", slots).put("recents", recents);
    }

    private interface SlotChange {
        Place apply(Place slot);
    }

    private static void updateSlot(Context context, int index, SlotChange change) {
        Place[] slots = slots(context);
        if (index < 0 || index >= slots.length) return;
        slots[index] = change.apply(slots[index]);
        write(context, SLOTS_KEY, Arrays.asList(slots));
    }

    private static boolean samePlace(Place a, Place b) {
        return a.name.toLowerCase(Locale.ROOT).equals(b.name.toLowerCase(Locale.ROOT))
                && Math.round(a.lat * 1e5) == Math.round(b.lat * 1e5)
                && Math.round(a.lng * 1e5) == Math.round(b.lng * 1e5);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONArray read(Context context, String key) {
        try {
            return new JSONArray(prefs(context).getString(key, "[]"));
        } catch (JSONException corrupt) {
            return new JSONArray();
        }
    }

    private static void write(Context context, String key, List<Place> places) {
        JSONArray array = new JSONArray();
        try {
            for (Place place : places) array.put(place.toJson());
        } catch (JSONException impossible) {
            // Coordinates are written only when finite, so no place is refused.
            return;
        }
        prefs(context).edit().putString(key, array.toString()).apply();
    }
}
