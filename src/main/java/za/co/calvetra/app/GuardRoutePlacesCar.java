/*
 * Shared helpers for the car screens: short toasts, the number of rows a car list may hold, the
 * text action that describes a destination, and navigation to a stored place. navigate records the
 * place as recent and tries to hand the action to the running MainActivity. If that fails, it
 * starts MainActivity with the action as an intent extra, then returns the car UI to its root
 * screen. refreshOnResume makes a screen rebuild its template on every resume, so lists re-read
 * PlaceStore.
 */
package za.co.calvetra.app;

import android.content.Intent;
import android.util.Log;

import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.constraints.ConstraintManager;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import org.json.JSONObject;

final class GuardRoutePlacesCar {
    private GuardRoutePlacesCar() {}

    static void toast(CarContext context, String message) {
        try {
            CarToast.makeText(context, message, CarToast.LENGTH_SHORT).show();
        } catch (RuntimeException ignored) {
            // A toast that cannot be shown is not an error.
        }
    }

    /**
     * True only when the running package name equals the fleet package. The fleet build gets JSON
     * destinations; the other build gets the pipe-separated form.
     */
    static boolean isFleet(CarContext context) {
        return "za.co.calvetra.fleet".equals(context.getPackageName());
    }

    /**
     * Fleet output is "destination|" plus a JSON object, e.g. {"name":"Depot","address":"1 Main
     * Rd","lat":-26.2,"lng":28.0}. JSONObject.put throws on NaN coordinates, which is why this
     * declares Exception. Otherwise the result is "navigateStart|lat|lng|label".
     */
    static String destinationAction(CarContext context, String name, String address,
                                    double lat, double lng) throws Exception {
        if (isFleet(context)) {
            return "destination|" + new JSONObject()
                    .put("name", name)
                    .put("address", address)
                    .put("lat", lat)
                    .put("lng", lng);
        }
        // A null or blank name falls back to the address. Any '|' in the label becomes a space, so
        // the label cannot add extra '|'-separated fields.
        String label = name == null || name.trim().isEmpty() ? address : name;
        return "navigateStart|" + lat + "|" + lng + "|" + label.replace('|', ' ');
    }

    /**
     * Clamps the host's list content limit to 1..12: a host limit of 100 gives 12 and 0 gives 1.
     * If the constraint service call throws, 6 rows are used.
     */
    static int listLimit(CarContext context) {
        try {
            return Math.max(1, Math.min(12,
                    context.getCarService(ConstraintManager.class)
                            .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST)));
        } catch (RuntimeException ignored) {
            return 6;
        }
    }

    /**
     * Returns false for NaN coordinates before touching anything. It also returns false when the
     * intent fallback throws, and true once either handoff path succeeded.
     */
    static boolean navigate(CarContext context, Screen screen, String name, String address,
                            double lat, double lng) {
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            return false;
        }
        // Recorded before delivery, so the place enters the recent list even when the handoff
        // later fails.
        PlaceStore.addRecent(context, name, address, lat, lng);
        String action = null;
        boolean delivered = false;
        try {
            action = destinationAction(context, name, address, lat, lng);
            // If destinationAction throws, action stays null and the fallback intent carries a
            // null "carAction" extra.
            delivered = MainActivity.runCarAction(action);
        } catch (Exception exception) {
            Log.w("GuardRouteCar", "Could not deliver saved destination", exception);
        }
        if (!delivered) {
            try {
                // NEW_TASK is required to start an activity from this non-activity context;
                // SINGLE_TOP reuses an instance already on top.
                context.startActivity(new Intent(context, MainActivity.class)
                        .setAction("za.co.calvetra.fleet.CAR_ACTION")
                        .putExtra("carAction", action)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            } catch (RuntimeException exception) {
                Log.w("GuardRouteCar", "Could not open phone for destination", exception);
                return false;
            }
        }
        toast(context, "Navigating to " + name);
        // Drops every pushed car screen so the driver lands back on the first screen after the
        // handoff.
        screen.getScreenManager().popToRoot();
        return true;
    }

    /**
     * Each call adds one observer that invalidates the screen on resume, including when a screen
     * pushed above it is popped.
     */
    static void refreshOnResume(Screen screen) {
        screen.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onResume(LifecycleOwner owner) {
                screen.invalidate();
            }
        });
    }
}
