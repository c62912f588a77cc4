/*
 * Lets the web layer check for, and then run, a device unlock prompt that accepts strong or weak
 * biometrics or the device PIN, pattern or password. available answers at once from
 * BiometricManager. authenticate settles its call later from the prompt callback, resolving on
 * success and rejecting on an error. Both methods use the same authenticator mask, so the
 * availability check matches what the prompt accepts.
 */
package za.co.calvetra.app;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.Executor;

@CapacitorPlugin(name = "BiometricAuth")
public final class BiometricAuthPlugin extends Plugin {
    /**
     * The same mask goes to canAuthenticate and setAllowedAuthenticators. Because device
     * credential is included, the prompt builder must not set negative button text.
     */
    private static final int AUTHENTICATORS =
            BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    @PluginMethod
    public void available(PluginCall call) {
        Context context = getContext();
        // With no context the status counts as no hardware, so available resolves false instead of
        // failing.
        int status =
                context == null
                        ? BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                        : BiometricManager.from(context).canAuthenticate(AUTHENTICATORS);
        JSObject response = new JSObject();
        response.put("available", status == BiometricManager.BIOMETRIC_SUCCESS);
        // The value is always the fixed string device and does not say which kind of sensor
        // exists.
        response.put("biometryType", "device");
        call.resolve(response);
    }

    @PluginMethod
    public void authenticate(PluginCall call) {
        AppCompatActivity activity = getActivity();
        // BiometricPrompt needs a FragmentActivity host. A null activity also fails this
        // instanceof check and is rejected here.
        if (!(activity instanceof FragmentActivity)) {
            call.reject(
                    "Device unlock is not available on this device.",
                    "DEVICE_UNLOCK_UNAVAILABLE"
            );
            return;
        }

        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        // When the caller passes no reason, this default is used. It appears as the prompt
        // subtitle.
        String reason = call.getString("reason", "Unlock Guard Route");
        // Callbacks arrive on the main thread through this executor, so resolve and reject are
        // called from there.
        Executor executor = ContextCompat.getMainExecutor(activity);
        BiometricPrompt prompt = new BiometricPrompt(
                fragmentActivity,
                executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(
                            @NonNull BiometricPrompt.AuthenticationResult result
                    ) {
                        JSObject response = new JSObject();
                        response.put("success", true);
                        call.resolve(response);
                    }

                    // Every error, including the user cancelling, rejects with one fixed code, and
                    // the library's code and message are dropped. A single unrecognised attempt
                    // calls onAuthenticationFailed, which is not overridden, so the prompt stays
                    // open and the call stays pending.
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence message) {
                        call.reject("Device unlock could not be completed.", "DEVICE_UNLOCK_FAILED");
                    }
                }
        );
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Guard Route")
                .setSubtitle(reason)
                .setAllowedAuthenticators(AUTHENTICATORS)
                .build();
        // Plugin methods run on the bridge's plugin thread; the prompt must start on the main one.
        fragmentActivity.runOnUiThread(() -> prompt.authenticate(promptInfo));
    }
}
