/*
 * Creates car sessions and decides which car hosts may connect: any host in a debuggable build,
 * otherwise only hosts in the car library's sample allowlist. Each new session starts only after
 * the shared car state is initialized with this service.
 */
package za.co.calvetra.app;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarAppService;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

/** Android Auto entry point. */
public final class GuardRouteCarAppService extends CarAppService {
    private static final String TAG = "GuardRouteCar";

    @NonNull
    @Override
    public HostValidator createHostValidator() {
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
        }
        return new HostValidator.Builder(getApplicationContext())
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build();
    }

    @NonNull
    @Override
    public Session onCreateSession() {
        Log.i(TAG, "onCreateSession");
        // This must come before the session is built, because the session constructor attaches
        // itself to that state.
        GuardRouteAutoState.initialize(this);
        return new GuardRouteCarSession();
    }
}
