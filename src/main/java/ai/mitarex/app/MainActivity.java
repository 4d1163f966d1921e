/*
 * Hosts the Capacitor bridge with two custom plugins and reports its start, stop and destroy to
 * DeviceSession under one private owner token. While alive, it observes DeviceSession events.
 * "transport" and "snapshot" events, plus each onPostResume, run requestConnectionNotification on
 * the UI thread. That may ask once for notification permission, and a grant refreshes the
 * background notification.
 */
package ai.mitarex.app;

import ai.mitarex.app.core.DeviceSession;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.Lifecycle;

import com.getcapacitor.BridgeActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    /**
     * A token unique to this activity instance, passed to all three lifecycle calls so they carry
     * the same owner.
     */
    private final Object sessionOwner = new Object();
    /**
     * Registered as a field initializer, before the activity reaches STARTED, which the activity
     * result API requires.
     */
    private final ActivityResultLauncher<String> notificationPermission =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            if (granted) DeviceSession.get(this).refreshBackgroundNotification();
        });
    private Function0<Unit> stopObserving;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which sets up the bridge.
        registerPlugin(DeviceSessionPlugin.class);
        registerPlugin(AppearancePlugin.class);
        super.onCreate(savedInstanceState);
        // The callback hops to the UI thread before touching the activity. The returned function
        // unsubscribes and is kept for onDestroy.
        stopObserving = DeviceSession.get(this).observe(event -> {
            String type = event.optString("type");
            if ("transport".equals(type) || "snapshot".equals(type)) {
                runOnUiThread(this::requestConnectionNotification);
            }
            return Unit.INSTANCE;
        });
    }

    @Override public void onPostResume() {
        super.onPostResume();
        requestConnectionNotification();
    }

    private void requestConnectionNotification() {
        // Returns below API 33, where POST_NOTIFICATIONS needs no runtime request, when not
        // resumed, or when permission is already held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) ||
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED) return;
        DeviceSession session = DeviceSession.get(this);
        JSONObject bluetooth = session.snapshot().optJSONObject("bluetooth");
        // For example, an open session with bluetooth {connected: true} passes, while a missing
        // bluetooth object or connected absent or false returns.
        if (!session.getPhoneSessionOpen() || bluetooth == null || !bluetooth.optBoolean("connected")) return;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The flag is saved before launching, so the prompt appears at most once even if
        // dismissed.
        if (prefs.getBoolean("connectionNotificationRequested", false)) return;
        prefs.edit().putBoolean("connectionNotificationRequested", true).apply();
        notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    @Override public void onStart() {
        super.onStart();
        DeviceSession.get(this).activityStarted(sessionOwner);
    }

    @Override public void onStop() {
        // Also passes whether this stop is part of a configuration change such as rotation.
        DeviceSession.get(this).activityStopped(sessionOwner, isChangingConfigurations());
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unsubscribing first keeps events from reaching this activity after destruction.
        // isFinishing separates a real exit from a recreation.
        if (stopObserving != null) stopObserving.invoke();
        DeviceSession.get(this).activityDestroyed(sessionOwner, isFinishing());
        super.onDestroy();
    }
}
