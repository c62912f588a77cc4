/*
 * Checks the Fleet app's background parts: the keep-alive service started when the activity
 * launches, token storage from Firebase messaging, and a data push. The push wakes a service and
 * posts a notification whose tap reopens the app. The push is traced end to end: its bundle keys
 * become extras on the wake intent, the notification's content intent carries them on, and the
 * relaunched activity emits them as a pushOpen window event once its page loads.
 */
package za.co.calvetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The keep-alive service and Firebase messaging in the Fleet app (this class runs in it). */
@RunWith(RobolectricTestRunner.class)
public class FleetServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theAppStartsTheKeepAliveServiceWhichRunsInTheForeground() {
        ActivityController<MainActivity> phone = AppHost.launch();
        // Launching the activity is enough to queue the keep-alive service start, so the next
        // started service is that one.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FleetKeepAliveService.class.getName(), started.getComponent().getClassName());
        // Built from the very intent the activity started. startCommand(0, 1) passes flags 0 and
        // start id 1 and brings it into the foreground.
        FleetKeepAliveService service = Robolectric.buildService(FleetKeepAliveService.class, started).create().startCommand(0, 1).get();
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertNotNull(ongoing);
        // The foreground notification must carry the ongoing flag.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Guard Route Fleet is active", ongoing.extras.getString(Notification.EXTRA_TITLE));
        phone.destroy();
    }

    @Test
    public void aNewTokenIsStored() {
        GuardRouteFirebaseMessagingService messaging = Robolectric.setupService(GuardRouteFirebaseMessagingService.class);
        // An empty token arrives before a real one. Afterwards the stored token is the real one.
        messaging.onNewToken("");
        messaging.onNewToken("fcm-token-1");
        // The token is read from the private preferences file guard_route_push under the key
        // fcm_token.
        assertEquals("fcm-token-1", app.getSharedPreferences("guard_route_push", 0).getString("fcm_token", null));
    }

    @Test
    public void aPushWakesTheServiceAndItsAlertOpensTheAppWithThePushData() throws Exception {
        // Only the process is started and no activity is launched before the push arrives.
        AppHost.startProcess();
        GuardRouteFirebaseMessagingService messaging = Robolectric.setupService(GuardRouteFirebaseMessagingService.class);
        Bundle push = new Bundle();
        push.putString("kind", "dispatch");
        push.putString("alertId", "A-77");
        // The bundle's keys become the message's data. kind and alertId are then expected on the
        // wake intent and in the reopened page.
        messaging.onMessageReceived(new RemoteMessage(push));

        Intent wake = shadowOf(app).getNextStartedService();
        assertEquals("za.co.calvetra.fleet.WAKE_CHECKIN", wake.getAction());
        assertEquals("dispatch", wake.getStringExtra("kind"));
        // The alert notification is looked up by its id, 7413.
        Notification alert = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7413);
        assertEquals("Guard Route Fleet check-in", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A Guard Route alert needs your response. Open Fleet now.", alert.extras.getString(Notification.EXTRA_TEXT));

        // The content intent's saved Intent is launched as is, just as a tap would open it.
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals("za.co.calvetra.fleet.PUSH_OPEN", open.getAction());
        ActivityController<MainActivity> phone = AppHost.launch(open);
        AppHost.pageLoaded(phone.get());
        // The push data reaches the page only once it loads, as the first pushOpen event.
        JSONObject data = AppHost.windowEvents("pushOpen").get(0);
        assertEquals("A-77", data.getString("alertId"));
        assertEquals("dispatch", data.getString("kind"));
        phone.destroy();
    }
}
