/*
 * Registers itself with GuardRouteAutoState while it lives, and chooses its action strips from
 * three inputs read on every template request: whether the user is a fleet user, whether
 * navigation is active, and whether an alert is up. Its buttons either push another screen
 * (search, saved places, hazards, SOS, menus, confirmations) or send a tag to
 * GuardRouteAutoState.runCarAction. For fleet users an alert replaces the normal strip whether or
 * not navigation is running, so End navigation is then reached through More and the job menu.
 */
package za.co.calvetra.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * The navigation screen. It is a NavigationTemplate: the car provides the guidance UI and we
 * provide the action strips, which differ for customers and fleet users. If building the
 * template fails, a plain MessageTemplate is returned instead.
 */
final class GuardRouteNavigationScreen extends Screen {

    GuardRouteNavigationScreen(@NonNull CarContext carContext) {
        super(carContext);
        // Each attach is paired with a detach of this same instance when the lifecycle reaches
        // destroy.
        GuardRouteAutoState.attach(this);
        getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                GuardRouteAutoState.detach(GuardRouteNavigationScreen.this);
            }
        });
        // Do not let a failed surface install kill the screen.
        try {
            GuardRouteAutoState.installSurface(carContext);
        } catch (RuntimeException error) {
            // The failure is logged under the "GuardRouteCar" tag and construction goes on, so the
            // screen is still created without the custom map surface.
            Log.e("GuardRouteCar", "Car surface unavailable; continuing without custom map surface", error);
        }
    }

    /**
     * Opens the hazard list; fleet strips use this text action, while customers get the yellow map
     * icon instead.
     */
    private Action hazardAction() {
        return new Action.Builder()
                .setTitle("Hazard")
                .setOnClickListener(() -> getScreenManager().push(new GuardRouteHazardScreen(getCarContext())))
                .build();
    }

    private Action jobAction() {
        return new Action.Builder()
                .setTitle("Job")
                .setOnClickListener(() -> getScreenManager().push(new GuardRouteJobMenuScreen(getCarContext())))
                .build();
    }

    /**
     * Sends the tag first and then shows a short toast; a toast failure is swallowed because the
     * tag has already gone out.
     */
    private Action statusAction(String title, String tag, String toast) {
        return new Action.Builder()
                .setTitle(title)
                .setOnClickListener(() -> {
                    GuardRouteAutoState.runCarAction(tag);
                    try {
                        CarToast.makeText(getCarContext(), toast, CarToast.LENGTH_SHORT).show();
                    } catch (RuntimeException ignored) {
                    }
                })
                .build();
    }

    private Action closeJobAction() {
        return new Action.Builder()
                .setTitle("Close")
                .setOnClickListener(() -> getScreenManager().push(new GuardRouteConfirmScreen(
                        getCarContext(),
                        "Close this job?",
                        "Dispatch is told the response is complete.",
                        "Close job",
                        () -> GuardRouteAutoState.runCarAction("status|closed"))))
                .build();
    }

    /**
     * Opens the job menu. While the alert strip is showing, this is the only way to reach End
     * navigation.
     */
    private Action moreAction() {
        return new Action.Builder()
                .setTitle("More")
                .setOnClickListener(() -> getScreenManager().push(new GuardRouteJobMenuScreen(getCarContext())))
                .build();
    }

    private ActionStrip alertStrip() {
        return new ActionStrip.Builder()
                .addAction(statusAction("On route", "status|en_route", "On route sent"))
                .addAction(statusAction("Seen", "status|on_scene", "Client seen sent"))
                .addAction(closeJobAction())
                .addAction(moreAction())
                .build();
    }

    private Action plainAction(String title, Runnable action) {
        return new Action.Builder()
                .setTitle(title)
                .setOnClickListener(action::run)
                .build();
    }

    /** A drawable sized for the car's map-action-strip gallery. */
    private Action iconAction(int drawableId, Runnable action) {
        // The untinted form passes a null tint, which the three-argument form skips.
        return iconAction(drawableId, null, action);
    }

    /** A drawable sized for the car's map-action-strip gallery, with an optional tint (red /
     *  yellow for the SOS + hazard actions). */
    private Action iconAction(int drawableId, CarColor tint, Runnable action) {
        // The drawable is drawn into the inner 80 by 80 pixels of a transparent 96 by 96 bitmap
        // (bounds 8 to 88), leaving an 8-pixel margin. If the drawable cannot be loaded, the icon
        // is an empty transparent square.
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Drawable drawable = ContextCompat.getDrawable(getCarContext(), drawableId);
        if (drawable != null) {
            drawable.setBounds(8, 8, 88, 88);
            drawable.draw(new Canvas(bitmap));
        }
        CarIcon.Builder icon = new CarIcon.Builder(IconCompat.createWithBitmap(bitmap));
        if (tint != null) {
            // Only the hazard and SOS icons pass a tint, yellow and red; the search and recenter
            // icons keep the drawable's own colours.
            icon.setTint(tint);
        }
        return new Action.Builder()
                .setIcon(icon.build())
                .setOnClickListener(action::run)
                .build();
    }

    /**
     * Any runtime failure while building, including drawing the icons, falls back to a titled
     * message template, so the host still receives a template.
     */
    private Template customerTemplate(boolean active) {
        try {
            NavigationTemplate.Builder customerNavigation = new NavigationTemplate.Builder();

            ActionStrip.Builder mapActions = new ActionStrip.Builder();
            mapActions.addAction(iconAction(R.drawable.ic_car_search,
                    () -> getScreenManager().push(new GuardRouteSearchScreen(getCarContext()))));
            mapActions.addAction(iconAction(R.drawable.ic_car_recenter,
                    () -> GuardRouteAutoState.runCarAction("recenter")));
            mapActions.addAction(iconAction(R.drawable.ic_car_hazard, CarColor.YELLOW,
                    () -> getScreenManager().push(new GuardRouteHazardScreen(getCarContext()))));
            mapActions.addAction(iconAction(R.drawable.ic_car_sos, CarColor.RED,
                    () -> getScreenManager().push(new GuardRouteSosScreen(getCarContext()))));
            customerNavigation.setMapActionStrip(mapActions.build());

            ActionStrip.Builder bottomActions = new ActionStrip.Builder();
            bottomActions.addAction(plainAction("Menu", () -> getScreenManager().push(new GuardRouteCustomerMenuScreen(getCarContext()))));
            if (active) {
                bottomActions.addAction(plainAction("End", () -> getScreenManager().push(new GuardRouteConfirmScreen(
                        getCarContext(),
                        "End navigation?",
                        "The route stops. An active SOS stays on until you cancel it.",
                        "End navigation",
                        () -> {
                            // The customer End stops navigation and then sends "endTrip", whereas
                            // the fleet path sends "fleetExit".
                            GuardRouteAutoState.stopNavigation();
                            GuardRouteAutoState.runCarAction("endTrip");
                        }))));
            } else {
                bottomActions.addAction(plainAction("Search", () -> getScreenManager().push(new GuardRouteSearchScreen(getCarContext()))));
            }
            customerNavigation.setActionStrip(bottomActions.build());
            return customerNavigation.build();
        } catch (RuntimeException e) {
            Log.e("GuardRouteCar", "Customer navigation template failed; returning safe message template", e);
            return new MessageTemplate.Builder("Guard Route is starting")
                    .setTitle("Guard Route")
                    .build();
        }
    }

    /**
     * Builds the fleet confirmation for ending navigation; on confirm it stops navigation before
     * sending "fleetExit".
     */
    private Screen endNavigationConfirm() {
        return new GuardRouteConfirmScreen(
                getCarContext(),
                "End navigation?",
                "The route stops. An active SOS alert stays on the screen.",
                "End navigation",
                () -> {
                    GuardRouteAutoState.stopNavigation();
                    GuardRouteAutoState.runCarAction("fleetExit");
                });
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        boolean active = GuardRouteAutoState.isNavigationActive();
        Log.i("GuardRouteCar", "onGetTemplate active=" + active);

        // Non-fleet users always get the customer template, and none of the fleet logic below
        // applies to them.
        if (!GuardRoutePlacesCar.isFleet(getCarContext())) {
            return customerTemplate(active);
        }

        try {
            NavigationTemplate.Builder template = new NavigationTemplate.Builder();
            if (active) {
                Action endNavigation = new Action.Builder()
                        .setTitle("End")
                        .setOnClickListener(() -> getScreenManager().push(endNavigationConfirm()))
                        .build();
                // The fleet strip depends on state. Active with an alert gives the alert strip,
                // and active without one gives Hazard and End. Idle with an alert gives the alert
                // strip, and idle without one gives Search, Places and Hazard.
                ActionStrip strip = GuardRouteAutoState.hasAlert()
                        ? alertStrip()
                        : new ActionStrip.Builder()
                                .addAction(hazardAction())
                                .addAction(endNavigation)
                                .build();
                template.setActionStrip(strip);
            } else {
                if (GuardRouteAutoState.hasAlert()) {
                    template.setActionStrip(alertStrip());
                } else {
                    Action search = new Action.Builder()
                            .setTitle("Search")
                            .setOnClickListener(() -> {
                                Log.i("GuardRouteCar", "car destination search opened from host action");
                                getScreenManager().push(new GuardRouteSearchScreen(getCarContext()));
                            })
                            .build();
                    Action places = new Action.Builder()
                            .setTitle("Places")
                            .setOnClickListener(() -> getScreenManager().push(new GuardRouteSavedScreen(getCarContext())))
                            .build();
                    template.setActionStrip(new ActionStrip.Builder()
                            .addAction(search)
                            .addAction(places)
                            .addAction(hazardAction())
                            .build());
                }
            }
            return template.build();
        } catch (RuntimeException e) {
            // This is the same fallback as the customer template: the failure is logged and a
            // titled message template is returned.
            Log.e("GuardRouteCar", "Navigation template failed; returning safe message template", e);
            return new MessageTemplate.Builder("Guard Route is starting")
                    .setTitle("Guard Route")
                    .build();
        }
    }
}
