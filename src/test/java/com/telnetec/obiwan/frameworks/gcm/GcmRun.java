package com.telnetec.obiwan.frameworks.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.host.HostTelneTec;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the push tests share: another user's device talking to the server, and the GCM service
 * delivering the server's pushes to this device.
 */
final class GcmRun {
    private GcmRun() {
    }

    /** Logs in elsewhere: [id, token]. */
    static String[] session(String email, String password) {
        JsonObject s = AppRun.call("POST", "/api/login", null, "{\"uid\":\"" + email + "\",\"password\":\"" + password + "\"}").getAsJsonObject();
        return new String[]{s.get("id").getAsString(), s.get("token").getAsString()};
    }

    /**
     * The GCM service: the server's latest push for this registration id, delivered as GCM
     * delivers a message, a RECEIVE broadcast to the app whose string extras are the data. Returns
     * once the app has handled it (the receiver's wake lock is released).
     */
    static JsonObject deliverLatest(String regId, String type) {
        List<JsonObject> pushes = HostTelneTec.server().getPushes();
        JsonObject push = pushes.get(pushes.size() - 1);
        assertEquals(regId, push.get("reg_id").getAsString());
        assertEquals(type, push.get("notification_type").getAsString());
        deliver(push);
        return push;
    }

    /** Delivers the given push as above. */
    static void deliver(JsonObject push) {
        Context app = RuntimeEnvironment.getApplication();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).setPackage(app.getPackageName());
        for (Map.Entry<String, JsonElement> e : push.entrySet()) {
            if (!e.getKey().equals("reg_id")) {
                message.putExtra(e.getKey(), e.getValue().getAsString());
            }
        }
        ShadowPowerManager.clearWakeLocks();
        app.sendBroadcast(message);
        PowerManager.WakeLock wakeLock = AppRun.await(() -> {
            PowerManager.WakeLock latest = ShadowPowerManager.getLatestWakeLock();
            return latest != null && shadowOf(latest).getTag().contains("GcmIntentService") ? latest : null;
        });
        AppRun.await(() -> !wakeLock.isHeld());
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Waits for a shown notification whose tap opens the app with the given type: that one. */
    static Notification awaitNotification(String type) {
        return AppRun.await(() -> notifications().stream()
                .filter(n -> type.equals(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("notification_type")))
                .findFirst().orElse(null));
    }
}
