/*
 * Handles push events. A new token is saved to private preferences along with the time it was
 * saved. Messages are ignored unless the app runs under the fleet package. Otherwise default text
 * is filled in, a foreground-service start carries the kind, and a high-importance notification
 * opens MainActivity with the message data as extras.
 */
package za.co.calvetra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Stores the push token and, in the Fleet app, wakes the Fleet foreground service and shows
 * the pushed alert.
 */
public final class GuardRouteFirebaseMessagingService extends FirebaseMessagingService {
    private static final String FLEET_PACKAGE = "za.co.calvetra.fleet";
    private static final String CHANNEL_ID = "guard_route_fleet_alerts";
    private static final int NOTIFICATION_ID = 7413;

    @Override
    public void onNewToken(@NonNull String token) {
        // Empty tokens are dropped so a stored token is not overwritten. apply writes in the
        // background.
        if (token == null || token.isEmpty()) return;
        getSharedPreferences("guard_route_push", MODE_PRIVATE)
                .edit()
                .putString("fcm_token", token)
                .putLong("updated_at", System.currentTimeMillis())
                .apply();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        if (!FLEET_PACKAGE.equals(getPackageName())) return;
        // The data lookup replaces this default and yields null when the key is absent. That null
        // is handled again when the wake intent is built.
        String kind = "wake_checkin";
        String title = null;
        String body = null;
        if (remoteMessage.getData() != null) {
            kind = remoteMessage.getData().get("kind");
            title = remoteMessage.getData().get("title");
            body = remoteMessage.getData().get("body");
        }
        if (TextUtils.isEmpty(title)) title = "Guard Route Fleet check-in";
        if (TextUtils.isEmpty(body)) {
            // For example, kind dispatch with no body gets the respond-now text, while any other
            // kind, including a missing one, gets the check-in text.
            body = "dispatch".equals(kind)
                    ? "A Guard Route alert needs your response. Open Fleet now."
                    : "Open Fleet to send a fresh location and heartbeat.";
        }

        try {
            Intent wake = new Intent(this, FleetKeepAliveService.class)
                    .setAction("za.co.calvetra.fleet.WAKE_CHECKIN")
                    .putExtra("kind", kind != null ? kind : "wake_checkin");
            // From Android 8 this needs startForegroundService, and the service must then call
            // startForeground promptly, which it does in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(wake);
            } else {
                startService(wake);
            }
        } catch (RuntimeException ignored) {
            // The notification is still shown if the service cannot be started.
        }
        showNotification(title, body, remoteMessage.getData());
    }

    private void showNotification(
            @NonNull String title,
            @NonNull String body,
            Map<String, String> data
    ) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Guard Route Fleet alerts",
                    NotificationManager.IMPORTANCE_HIGH
            );
            manager.createNotificationChannel(channel);
        }

        // The flags reuse a MainActivity already at the top of its task instead of stacking
        // another one.
        Intent open = new Intent(this, MainActivity.class)
                .setPackage(getPackageName())
                .setAction("za.co.calvetra.fleet.PUSH_OPEN")
                .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                // Only entries with both a key and a value are copied, so every extra is a
                // non-null string.
                if (entry.getKey() != null && entry.getValue() != null) {
                    open.putExtra(entry.getKey(), entry.getValue());
                }
            }
        }

        // The fixed request code with FLAG_UPDATE_CURRENT makes each push replace the extras of
        // the previous pending intent. FLAG_IMMUTABLE stops the intent being filled in when it is
        // fired.
        PendingIntent tap = PendingIntent.getActivity(
                this,
                NOTIFICATION_ID,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this))
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_ALARM)
                .setPriority(Notification.PRIORITY_HIGH)
                .build();
        // The fixed ID makes each new alert replace the previous one rather than add a second
        // notification.
        manager.notify(NOTIFICATION_ID, notification);
    }
}
