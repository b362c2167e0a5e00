package com.telnetec.obiwan.frameworks.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.host.HostTelneTec;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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

    /** A request of another device (or of this user elsewhere) to the server. */
    static JsonElement call(String method, String path, String token, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(HostTelneTec.server().getBaseUrl() + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Content-Type", "application/json");
            if (token != null) {
                c.setRequestProperty("Authorization", token);
            }
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return text.isEmpty() ? null : JsonParser.parseString(text);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in elsewhere: [id, token]. */
    static String[] session(String email, String password) {
        JsonObject s = call("POST", "/api/login", null, "{\"uid\":\"" + email + "\",\"password\":\"" + password + "\"}").getAsJsonObject();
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
        return push;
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
