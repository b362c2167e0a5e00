package com.telnetec.obiwan.presenters.activegroup;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.opus.OpusCodec;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.host.HostTelneTec;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** What the user and the phone do around the active group, for the tests. */
public final class ActiveGroupRun {
    private ActiveGroupRun() {
    }

    /**
     * A new user, with the microphone permission and the battery-optimisation exemption granted,
     * logs in, taps the "Echo Chamber" group in the group list and lands on the active group.
     */
    public static MainActivity joinEchoChamber() {
        ListView groups = logInToGroupList();
        shadowOf(groups).performItemClick(0);
        MainActivity main = (MainActivity) groups.getContext();
        AppRun.await(() -> main.findViewById(R.id.ptt_button));
        return main;
    }

    /** A new user, as above, logs in and sees the group list with the "Echo Chamber" first. */
    public static ListView logInToGroupList() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        String email = AppRun.createAccount("Ann Lee", "secret1");
        MainActivity main = (MainActivity) AppRun.logIn(email, "secret1", MainActivity.class);
        return AppRun.await(() -> {
            ListView list = main.findViewById(R.id.groupsListView);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0 ? list : null;
        });
    }

    /** A finger on the middle of the view, or lifted from it. */
    public static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    /** Lets the given time pass, on the device's clock and on the wall clock. */
    public static void pass(long millis) {
        for (long t = 0; t < millis; t += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first stat the app has posted since the given count that carries the given field. */
    public static JsonObject stat(int since, String field) {
        return AppRun.await(() -> {
            java.util.List<JsonElement> stats = HostTelneTec.server().getStats();
            for (JsonElement stat : stats.subList(since, stats.size())) {
                if (stat.isJsonObject() && stat.getAsJsonObject().has(field)) {
                    return stat.getAsJsonObject();
                }
            }
            return null;
        });
    }

    /** The PTT stream the server holds at the media URL, as the group's members get it, decoded. */
    public static short[] decodeStream(String mediaUrl) throws IOException {
        HttpURLConnection get = (HttpURLConnection) new URL(mediaUrl).openConnection();
        get.setRequestProperty("Authorization", TelneTec.getToken());
        byte[] media;
        try (InputStream in = get.getInputStream()) {
            media = in.readAllBytes();
        }
        if (!new String(media, 0, 4, "US-ASCII").equals("Vo10")) {
            throw new AssertionError("not a PTT stream");
        }
        OpusCodec codec = new OpusCodec(16000, OpusCodec.Channels.MONO);
        short[] pcm = new short[0];
        for (int at = 4; at < media.length; ) {
            int length = media[at] & 0xff;
            byte[] packet = Arrays.copyOfRange(media, at + 1, at + 1 + length);
            at += 1 + length;
            short[] frame = new short[320];
            int samples = codec.decodeOpus(packet, length, frame, 320);
            pcm = Arrays.copyOf(pcm, pcm.length + samples);
            System.arraycopy(frame, 0, pcm, pcm.length - samples, samples);
        }
        codec.destroy();
        return pcm;
    }
}
