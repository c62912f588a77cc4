/*
 * Binds one car session to the shared GuardRouteAutoState. The session registers itself on
 * creation and unregisters when its lifecycle is destroyed. It passes on the host's dark mode as
 * night mode, both when the screen is made and on configuration changes. It also hooks the
 * navigation manager, so host auto drive and stop-navigation events update the shared state. A
 * stop also runs the fleet or customer end action.
 */
package za.co.calvetra.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.navigation.NavigationManager;
import androidx.car.app.navigation.NavigationManagerCallback;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

final class GuardRouteCarSession extends Session {
    GuardRouteCarSession() {
        GuardRouteAutoState.attachSession(this);
        // Detaching from the destroy callback makes the shared state let go of this session once
        // the host ends it.
        getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                GuardRouteAutoState.detachSession(GuardRouteCarSession.this);
            }
        });
    }

    @Override
    public void onCarConfigurationChanged(@NonNull Configuration newConfiguration) {
        try {
            GuardRouteAutoState.setNightMode(
                    getCarContext().isDarkMode()
            );
        } catch (RuntimeException ignored) {
            // Keep the previous night mode if the host cannot report it.
        }
    }

    @NonNull
    @Override
    public Screen onCreateScreen(@NonNull Intent intent) {
        Log.i("GuardRouteCar", "onCreateScreen");
        try {
            GuardRouteAutoState.setNightMode(getCarContext().isDarkMode());
        } catch (RuntimeException ignored) {
            // Keep the previous night mode if the host cannot report it.
        }

        try {
            // If getting the manager or setting the callback throws, the screen still opens, but
            // without navigation events and without attaching the manager.
            NavigationManager navigationManager = getCarContext().getCarService(NavigationManager.class);
            navigationManager.setNavigationManagerCallback(new NavigationManagerCallback() {
                @Override
                public void onAutoDriveEnabled() {
                    GuardRouteAutoState.setAutoDriveEnabled(true);
                    GuardRouteAutoState.setNavigationActive(true);
                }

                @Override
                public void onStopNavigation() {
                    GuardRouteAutoState.setAutoDriveEnabled(false);
                    GuardRouteAutoState.stopNavigation();
                    // A stop from the host also ends the trip on the phone: fleetExit in the fleet
                    // app, endTrip otherwise.
                    GuardRouteAutoState.runCarAction(
                            GuardRoutePlacesCar.isFleet(getCarContext()) ? "fleetExit" : "endTrip"
                    );
                }
            });
            GuardRouteAutoState.attachNavigationManager(navigationManager);
        } catch (RuntimeException ex) {
            Log.e("GuardRouteCar", "Navigation manager unavailable; opening safe idle screen", ex);
        }
        return new GuardRouteNavigationScreen(getCarContext());
    }
}
