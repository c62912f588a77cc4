/*
 * Capacitor plugin that gives the web layer the Firebase Cloud Messaging registration token,
 * resolving with {token} or rejecting the call.
 */
package za.co.calvetra.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Exposes the FCM token to the hosted Fleet app.
 */
@CapacitorPlugin(name = "GuardRoutePush")
public final class GuardRoutePushPlugin extends Plugin {
    @PluginMethod
    public void getToken(PluginCall call) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A failed task, a null token and an empty token all reject with the same message, so
            // the caller cannot tell them apart.
            if (!task.isSuccessful() || task.getResult() == null || task.getResult().isEmpty()) {
                call.reject("Fleet push registration is unavailable");
                return;
            }
            JSObject result = new JSObject();
            result.put("token", task.getResult());
            call.resolve(result);
        });
    }
}
