/*
 * Keeps the process in the foreground with an ongoing low-importance notification, so location and
 * alert work can go on in the background. All setup happens in onCreate: it creates the channel on
 * Android 8 and later, builds the notification, and promotes the service to foreground, declaring
 * the location type on Android 10 and later. The service cannot be bound.
 */
package za.co.calvetra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

public final class FleetKeepAliveService extends Service {
    private static final String CHANNEL_ID = "guard_route_fleet_monitoring";
    /**
     * Must be non-zero for startForeground. It differs from the alert ID 7413 in the messaging
     * service, so the two notifications do not replace each other.
     */
    private static final int NOTIFICATION_ID = 7412;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Guard Route Fleet monitoring",
                    NotificationManager.IMPORTANCE_LOW
            );
            manager.createNotificationChannel(channel);
        }

        Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this))
                .setContentTitle("Guard Route Fleet is active")
                .setContentText("Location and alert monitoring continue in the background.")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The location type passed here must also be declared for the service in the
                // manifest, or the call throws.
                startForeground(
                        NOTIFICATION_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                );
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (RuntimeException ignored) {
            // The foreground start was refused; stop instead of running without it.
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after killing it, so onCreate runs
        // again and re-posts the notification. The redelivered intent may be null, and it is not
        // read.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
