/*
 * Car destination search with two modes. With pickSlot at -1 it navigates; with a slot index it
 * picks that saved slot's address. Each keystroke is debounced on the main thread, then the lookup
 * runs on one background thread through PlacesSearch. A generation counter drops stale work and
 * results; results are shared under a lock and drawn by onGetTemplate, with recent places shown
 * for short queries. A chosen result is recorded as recent and handed to the running app, or to
 * MainActivity by intent; in slot mode it is saved to the slot instead.
 */
package za.co.calvetra.app;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.constraints.ConstraintManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.model.Template;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Android Auto destination search. */
final class GuardRouteSearchScreen extends Screen {
    /**
     * -1 means plain destination search. An index of 0 or more names the slot being filled, which
     * also disables recents, recording and navigation.
     */
    private final int pickSlot;
    /**
     * A single thread, so lookups run one at a time in the order they were queued.
     */
    private final ExecutorService lookupExecutor = Executors.newSingleThreadExecutor();
    /**
     * Bumped on the main thread for each keystroke and read on the lookup thread; volatile so the
     * lookup thread sees the newest value.
     */
    private volatile int lookupGeneration;
    /**
     * Written by the lookup thread and read on the main thread, so every access synchronizes on
     * the list itself.
     */
    private final List<DestinationResult> results = new ArrayList<>();
    /**
     * Main-thread handler holding the pending debounced lookup; removing its callbacks cancels it.
     */
    private final Handler typingHandler = new Handler(Looper.getMainLooper());
    /**
     * True while the typed text is under 3 characters; only then may an empty result list be
     * filled with recents.
     */
    private boolean showRecents = true;

    GuardRouteSearchScreen(CarContext context) {
        this(context, -1);
    }

    GuardRouteSearchScreen(CarContext context, int pickSlot) {
        super(context);
        this.pickSlot = pickSlot;
        // The lookup thread ends with the screen, and a keystroke still waiting is dropped with it.
        getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                typingHandler.removeCallbacksAndMessages(null);
                lookupExecutor.shutdownNow();
            }
        });
    }

    @Override
    public Template onGetTemplate() {
        SearchTemplate.SearchCallback callback = new SearchTemplate.SearchCallback() {
            @Override
            public void onSearchTextChanged(String value) {
                // A null value is treated as empty text.
                String term = value == null ? "" : value.trim();
                // Short terms bump the generation too, so a lookup already running for an older
                // term is discarded.
                final int generation = ++lookupGeneration;
                showRecents = term.length() < 3;
                // Cancel any lookup queued for the previous keystroke.
                typingHandler.removeCallbacksAndMessages(null);
                if (term.length() < 3) {
                    // Short queries fall back to the recent-places list in
                    // onGetTemplate(); invalidate so it renders immediately.
                    synchronized (results) { results.clear(); }
                    invalidate();
                    return;
                }
                // Debounce so the address lookup only fires once the driver stops
                // typing, then process in order so a late old response cannot win.
                // Fires 380 ms after the last keystroke. The generation is checked before the
                // lookup to skip stale work, and after it to drop stale results.
                typingHandler.postDelayed(() -> lookupExecutor.execute(() -> {
                    if (generation != lookupGeneration) return;
                    // Runs the network search outside the lock so the main thread never waits on
                    // it.
                    List<DestinationResult> found = lookupDestinations(term);
                    // Checked under the lock, so a keystroke's clear cannot be overwritten.
                    synchronized (results) {
                        if (generation != lookupGeneration) return;
                        results.clear();
                        // Typing "dep" then "depo" quickly leaves the "dep" task with an old
                        // generation, so it either skips the lookup or never replaces the list.
                        results.addAll(found);
                    }
                    // invalidate must run on the main thread, so it is posted back from the lookup
                    // thread.
                    new Handler(Looper.getMainLooper()).post(
                            GuardRouteSearchScreen.this::invalidate);
                }), 380);
            }

            @Override
            public void onSearchSubmitted(String value) {
                String query = value == null ? "" : value.trim();
                if (query.isEmpty()) return;
                // Only live lookup results count here; recents shown as the short-query fallback
                // are never taken as the top result.
                DestinationResult top;
                synchronized (results) {
                    top = results.isEmpty() ? null : results.get(0);
                }
                // In slot mode Enter saves the top result, or does nothing when there is none.
                if (pickSlot >= 0) {
                    if (top != null) selectDestination(top);
                    return;
                }
                // A result without a latitude is not recorded as recent.
                if (top != null && !Double.isNaN(top.lat)) {
                    PlaceStore.addRecent(getCarContext(), top.name, top.address,
                            top.lat, top.lng);
                }
                // With no result, the raw query becomes both name and address, with NaN
                // coordinates.
                DestinationResult destination = top != null
                        ? top
                        : new DestinationResult(query, query, Double.NaN, Double.NaN);
                // Try to hand the destination straight to the already-running app.
                if (top != null && deliverToRunningApp(top)) {
                    finish();
                    return;
                }
                // Built from the top result when there is one, otherwise from the free-text
                // destination.
                Intent search = destinationIntent(destination);
                // Only the fleet app accepts a free-text query without a picked result.
                if (!GuardRoutePlacesCar.isFleet(getCarContext()) && top == null) {
                    GuardRoutePlacesCar.toast(getCarContext(), "Pick one of the results");
                } else {
                    try {
                        // A failed launch is only logged and the screen stays open.
                        getCarContext().startActivity(search);
                        finish();
                    } catch (RuntimeException exception) {
                        Log.w("GuardRouteCar", "Could not hand destination search to phone",
                                exception);
                    }
                }
            }
        };
        ItemList.Builder items = new ItemList.Builder();
        List<DestinationResult> snapshot;
        // Kept at 6 when the constraint service throws; otherwise clamped to 1..12 like the shared
        // listLimit helper.
        int limit = 6;
        // Copied under the lock so rendering works on a stable list and does not hold the lock.
        synchronized (results) { snapshot = new ArrayList<>(results); }
        try {
            limit = Math.max(1, Math.min(12,
                    getCarContext().getCarService(ConstraintManager.class)
                            .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST)));
        } catch (RuntimeException ignored) {
            // Keep the default limit.
        }
        // Only show the recent-places fallback when not picking a saved slot.
        if (snapshot.isEmpty() && showRecents && pickSlot < 0) {
            // Each recent becomes a result; a blank recent address shows the name as its subtitle.
            for (PlaceStore.Place recent : PlaceStore.recents(getCarContext())) {
                snapshot.add(new DestinationResult(recent.name,
                        recent.address.isEmpty() ? recent.name : recent.address,
                        recent.lat, recent.lng));
            }
        }
        // With 12 lookup results and a host limit of 6, only the first 6 become rows.
        if (snapshot.size() > limit) {
            snapshot = new ArrayList<>(snapshot.subList(0, limit));
        }
        for (DestinationResult result : snapshot) {
            items.addItem(new Row.Builder()
                    .setTitle(result.name)
                    .addText(result.address)
                    .setOnClickListener(() -> selectDestination(result))
                    .build());
        }
        // Shown whenever nothing is listed, including slot mode before any lookup returns.
        if (snapshot.isEmpty()) {
            items.setNoItemsMessage("Type at least 3 characters to search addresses");
        }
        // The slot name is read only in slot mode, for the hint text.
        String slotName = pickSlot >= 0
                ? PlaceStore.slots(getCarContext())[pickSlot].name : "";
        return new SearchTemplate.Builder(callback)
                .setHeaderAction(Action.BACK)
                .setSearchHint(pickSlot >= 0 ? "Address for " + slotName : "Search destination")
                .setShowKeyboardByDefault(true)
                .setItemList(items.build())
                .build();
    }

    /**
     * Returns false on any exception from building or delivering the action, so callers fall back
     * to an intent. One such case is a NaN coordinate rejected by JSONObject in the fleet build.
     */
    private boolean deliverToRunningApp(DestinationResult result) {
        try {
            return MainActivity.runCarAction(GuardRoutePlacesCar.destinationAction(getCarContext(),
                    result.name, result.address, result.lat, result.lng));
        } catch (Exception ignored) {
            return false;
        }
    }

    private void selectDestination(DestinationResult result) {
        // Picking an address for a saved place: store it and return without
        // navigating, recording a recent, or handing off to the phone.
        if (pickSlot >= 0) {
            // A result without coordinates cannot fill a slot, so the tap is ignored.
            if (Double.isNaN(result.lat) || Double.isNaN(result.lng)) {
                return;
            }
            // Passes null as the name. The address is the result address, or its name when the
            // address is blank. The toast then reads the slot's name back from the store.
            PlaceStore.saveSlot(getCarContext(), pickSlot, null,
                    result.address.isEmpty() ? result.name : result.address,
                    result.lat, result.lng);
            GuardRoutePlacesCar.toast(getCarContext(),
                    "Saved to " + PlaceStore.slots(getCarContext())[pickSlot].name);
            getScreenManager().pop();
            return;
        }
        try {
            // Record it in recent places before handing off to the route.
            if (!Double.isNaN(result.lat)) {
                PlaceStore.addRecent(getCarContext(), result.name, result.address,
                        result.lat, result.lng);
            }
            // Route to the chosen place in the already-running app when possible.
            if (!Double.isNaN(result.lat) && deliverToRunningApp(result)) {
                try {
                    CarToast.makeText(getCarContext(), "Navigating to " + result.name,
                            CarToast.LENGTH_SHORT).show();
                } catch (RuntimeException ignored) {
                    // The destination was already delivered.
                }
                finish();
                return;
            }
            // Reached for NaN coordinates or when the running app did not take the action. A throw
            // here skips finish and is caught below.
            getCarContext().startActivity(destinationIntent(result));
            finish();
        } catch (RuntimeException exception) {
            // A failed handoff is only logged.
            Log.w("GuardRouteCar", "Could not select car destination", exception);
        }
    }

    /**
     * Non-fleet builds get a CAR_ACTION intent carrying the pipe action, or the literal "search"
     * if building it throws. The fleet build gets a SELECT_DESTINATION intent with the address as
     * "query", plus the name and coordinates, which are NaN for a free-text query.
     */
    private Intent destinationIntent(DestinationResult result) {
        if (!GuardRoutePlacesCar.isFleet(getCarContext())) {
            String action = "search";
            try {
                action = GuardRoutePlacesCar.destinationAction(getCarContext(), result.name,
                        result.address, result.lat, result.lng);
            } catch (Exception ignored) {
                // Fall back to the plain search action.
            }
            return new Intent(getCarContext(), MainActivity.class)
                    .setAction("za.co.calvetra.fleet.CAR_ACTION")
                    .putExtra("carAction", action)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // Pass the coordinates along with the address.
        return new Intent(getCarContext(), MainActivity.class)
                .setAction("za.co.calvetra.fleet.SELECT_DESTINATION")
                .putExtra("query", result.address)
                .putExtra("name", result.name)
                .putExtra("lat", result.lat)
                .putExtra("lng", result.lng)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * Runs on the lookup thread. Searches near GuardRouteAutoState's current position, uses the
     * name when an address is blank, and keeps at most 12 results.
     */
    private List<DestinationResult> lookupDestinations(String query) {
        List<DestinationResult> output = new ArrayList<>();
        for (PlacesSearch.Result result : PlacesSearch.search(
                getCarContext(), query, GuardRouteAutoState.currentLatLng())) {
            output.add(new DestinationResult(result.name,
                    result.address.isEmpty() ? result.name : result.address,
                    result.lat, result.lng));
        }
        return output.size() > 12 ? new ArrayList<>(output.subList(0, 12)) : output;
    }

    private String readMapboxToken() {
        try (InputStream input = getCarContext().getAssets().open("public/config.json");
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(input, StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) text.append(line);
            return new JSONObject(text.toString()).optString("mapboxToken", "");
        } catch (Exception exception) {
            Log.w("GuardRouteCar", "Mapbox token unavailable for car search", exception);
            return "";
        }
    }

    /**
     * One list row's data; lat and lng are NaN when only free text is known.
     */
    private static final class DestinationResult {
        final String name;
        final String address;
        final double lat;
        final double lng;

        DestinationResult(String name, String address, double lat, double lng) {
            this.name = name;
            this.address = address;
            this.lat = lat;
            this.lng = lng;
        }
    }
}
