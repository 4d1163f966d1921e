/*
 * Keeps a foreground service with an ongoing notification while the DeviceSession phone session is
 * open. onStartCommand closes the session on a "stop" action, which the notification's Disconnect
 * button sends. It stops at once when no session is open. Otherwise it builds the channel, the
 * notification and its two pending intents, then goes to the foreground. A failed startForeground,
 * task removal and destruction each report back to DeviceSession.
 */
package ai.mitarex.app;

import ai.mitarex.app.core.DeviceSession;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public class BackgroundConnectionService extends Service {
    private static final String CHANNEL = "device_connection";
    /**
     * The id is fixed, so each startForeground call replaces the same notification instead of
     * adding another.
     */
    private static final int ID = 28352;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DeviceSession session = DeviceSession.get(this);
        // A null intent counts as a normal start, not a stop.
        if (intent != null && "stop".equals(intent.getAction())) {
            session.closePhoneSession();
            stopSelf();
            return START_NOT_STICKY;
        }
        // When started with no open phone session, the service ends without ever going to the
        // foreground.
        if (!session.getPhoneSessionOpen()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Channels exist only from API 26, and creating one whose id already exists does not add a
        // second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(
                CHANNEL,
                "Device connection",
                NotificationManager.IMPORTANCE_LOW
            ));
        }
        // Request codes 0 and 1 keep the two pending intents distinct. FLAG_UPDATE_CURRENT
        // refreshes an existing one in place.
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent disconnect = PendingIntent.getService(this, 1,
            new Intent(this, BackgroundConnectionService.class).setAction("stop"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL)
            : new Notification.Builder(this);
        // The title is read from the session on each start command that gets here, so repeated
        // starts refresh it, and setOnlyAlertOnce keeps those refreshes silent.
        Notification notification = builder
            .setSmallIcon(R.drawable.ic_stat_mitarex)
            .setContentTitle(session.getConnectionDescription())
            .setContentText("Device connection active")
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(new Notification.Action.Builder(null, "Disconnect", disconnect).build())
            .build();
        // From API 29 the connected-device type is given. If startForeground throws, the session
        // is told and the service stops instead of crashing.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(ID, notification);
            }
        } catch (RuntimeException ignored) {
            session.backgroundServiceStopped();
            stopSelf();
        }
        // START_NOT_STICKY on every path, so the system does not recreate the service after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Swiping the app away from recents also closes the phone session.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        DeviceSession.get(this).closePhoneSession();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Whichever path stopped the service, DeviceSession hears of it here.
        DeviceSession.get(this).backgroundServiceStopped();
        super.onDestroy();
    }
}
