/*
 * Calls the plugins that draw no map through the same bridge helpers, and checks their answers on
 * a Robolectric device with no car session, no push registration and no Health Connect. Biometric
 * availability and prompt results are driven through Robolectric's biometric shadows. A car
 * session is started and stopped with CarHost. Calls that answer only later, such as authenticate,
 * are posted under a tag and their answer is awaited.
 */
package za.co.calvetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** The phone plugins that do not draw a map, called by the page through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PhonePluginsTest {
    private ActivityController<MainActivity> app;

    @Before
    public void launch() {
        app = AppHost.launch();
        AppHost.pageLoaded(app.get());
    }

    @After
    public void close() {
        app.destroy();
    }

    private JSONObject call(String plugin, String method, String options) {
        return AppHost.call(app.get(), plugin, method, options);
    }

    /**
     * Sets what the shadowed BiometricManager reports, which both available and authenticate
     * depend on.
     */
    private void canAuthenticate(boolean can) {
        ShadowBiometricManager manager = Shadow.extract(app.get().getSystemService(BiometricManager.class));
        manager.setCanAuthenticate(can);
    }

    @Test
    public void theAppStartsWithEveryPluginReachableFromThePage() {
        // Each of the five plugins must be registered with the bridge; capabilities then reports
        // MapLibre online and offline, and googleMaps false.
        for (String plugin : new String[] {"NativeMaps", "AndroidAutoState", "BiometricAuth", "GuardRoutePush", "GuardRouteHeart"}) {
            assertNotNull(plugin, app.get().getBridge().getPlugin(plugin));
        }
        JSONObject answer = call("NativeMaps", "capabilities", "{}");
        assertTrue(answer.optBoolean("success"));
        JSONObject capabilities = answer.optJSONObject("data");
        assertTrue(capabilities.optBoolean("mapLibre"));
        assertTrue(capabilities.optBoolean("offlineMapLibre"));
        assertFalse(capabilities.optBoolean("googleMaps"));
    }

    @Test
    public void autoStateIsConnectedOnlyWhileACarSessionIsAttached() {
        // connected follows CarHost: false before start, true while the session runs and false
        // again after stop.
        assertFalse(call("AndroidAutoState", "status", "{}").optJSONObject("data").optBoolean("connected"));
        CarHost car = CarHost.start();
        assertTrue(call("AndroidAutoState", "status", "{}").optJSONObject("data").optBoolean("connected"));
        car.stop();
        assertFalse(call("AndroidAutoState", "status", "{}").optJSONObject("data").optBoolean("connected"));
    }

    @Test
    public void biometricAvailabilityFollowsTheDevice() {
        canAuthenticate(true);
        JSONObject data = call("BiometricAuth", "available", "{}").optJSONObject("data");
        assertTrue(data.optBoolean("available"));
        // When available, the type is reported as device rather than a specific biometric kind.
        assertEquals("device", data.optString("biometryType"));
        canAuthenticate(false);
        assertFalse(call("BiometricAuth", "available", "{}").optJSONObject("data").optBoolean("available"));
    }

    @Test
    public void authenticateResolvesAfterAnUnlock() {
        canAuthenticate(true);
        // authenticate answers only once the prompt finishes, so it is posted under the tag unlock
        // instead of called. The test then waits up to 5000 ms for the prompt to exist before
        // completing it.
        AppHost.post(app.get(), "BiometricAuth", "authenticate", "{\"reason\":\"Open SOS\"}", "unlock");
        AppHost.await(ShadowBiometricPrompt::getCurrentPrompt, 5_000);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        JSONObject answer = AppHost.awaitAnswer("unlock");
        assertTrue(answer.optBoolean("success"));
        assertTrue(answer.optJSONObject("data").optBoolean("success"));
    }

    @Test
    public void authenticateRejectsOnAnError() {
        canAuthenticate(true);
        AppHost.post(app.get(), "BiometricAuth", "authenticate", "{}", "error");
        AppHost.await(ShadowBiometricPrompt::getCurrentPrompt, 5_000);
        // A prompt error, here code 7 with its message, is answered with DEVICE_UNLOCK_FAILED.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
        JSONObject error = AppHost.awaitAnswer("error");
        assertFalse(error.optBoolean("success"));
        assertEquals("DEVICE_UNLOCK_FAILED", error.optJSONObject("error").optString("code"));
    }

    @Test
    public void pushTokenIsRefusedWithoutPlayServices() {
        // Without push registration the token request is refused with this message.
        JSONObject answer = call("GuardRoutePush", "getToken", "{}");
        assertFalse(answer.optBoolean("success"));
        assertEquals("Fleet push registration is unavailable", answer.optJSONObject("error").optString("message"));
    }

    @Test
    public void everyHeartCallAnswersWhenHealthConnectIsAbsent() {
        // With Health Connect absent every call still resolves: access is not granted, both sample
        // queries give empty arrays, background reading reports false and stopBackground succeeds.
        assertFalse(call("GuardRouteHeart", "available", "{}").optJSONObject("data").optBoolean("available"));
        assertEquals("health_connect", call("GuardRouteHeart", "available", "{}").optJSONObject("data").optString("source"));
        assertFalse(call("GuardRouteHeart", "requestAccess", "{}").optJSONObject("data").optBoolean("granted"));
        assertFalse(call("GuardRouteHeart", "requestHrvAccess", "{}").optJSONObject("data").optBoolean("granted"));
        assertEquals(0, call("GuardRouteHeart", "recent", "{\"from\":1718000000000,\"to\":1718003600000}")
                .optJSONObject("data").optJSONArray("samples").length());
        assertEquals(0, call("GuardRouteHeart", "hrv", "{\"minutes\":60}").optJSONObject("data").optJSONArray("samples").length());
        assertFalse(call("GuardRouteHeart", "startBackground", "{}").optJSONObject("data").optBoolean("background"));
        assertTrue(call("GuardRouteHeart", "stopBackground", "{}").optBoolean("success"));
    }
}
