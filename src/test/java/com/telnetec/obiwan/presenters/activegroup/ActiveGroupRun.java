package com.telnetec.obiwan.presenters.activegroup;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.databinding.DataBindingUtil;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.support.v7.util.SortedList;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.UserIdTokenResponse;
import com.telnetec.obiwan.core.UserStatusAndAvatar;
import com.telnetec.obiwan.databinding.FragmentActiveGroupBinding;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.opus.OpusCodec;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.host.HostTelneTec;
import com.telnetec.obiwan.presenters.editgroup.LeadersRun;
import com.telnetec.obiwan.presenters.groups.GroupsRun;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import retrofit.client.Response;
import retrofit.mime.TypedFile;

import static org.junit.Assert.assertEquals;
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

    /** Ann, who logs in and joins "Crew", and Bob, the other member, who is elsewhere. */
    public static final class Crew {
        public final MainActivity main;
        public final UserIdTokenResponse bob;
        public final String groupId;

        Crew(MainActivity main, UserIdTokenResponse bob, String groupId) {
            this.main = main;
            this.bob = bob;
            this.groupId = groupId;
        }
    }

    /**
     * Ann makes the group "Crew" on the server and Bob, who has a picture, joins it; Ann, with the
     * permissions granted, logs in, taps "Crew" in the group list and lands on the active group,
     * whose event channel is open and active.
     */
    public static Crew joinCrew() {
        GroupsRun.grantJoinPermissions();
        String annEmail = AppRun.createAccount("Ann Lee", GroupsRun.PASSWORD);
        UserIdTokenResponse ann = GroupsRun.session(annEmail);
        UserIdTokenResponse bob = GroupsRun.session(AppRun.createAccount("Bob Stone", GroupsRun.PASSWORD));
        GroupsRun.<Response>call(cb -> TelneTec.getApiClient().postAvatar(bob.getToken(), bob.getId(),
                new TypedFile("image/png", picture()), cb));
        Group crew = GroupsRun.newGroup(ann.getToken(), "Crew");
        LeadersRun.joins(ann, bob, crew);
        MainActivity main = (MainActivity) AppRun.logIn(annEmail, GroupsRun.PASSWORD, MainActivity.class);
        GroupsRun.join(main, GroupsRun.groupList(main, 2), "Crew");
        AppRun.await(() -> TelneTec.isApiChannelStateOpen()
                && "active".equals(((TelneTec) RuntimeEnvironment.getApplication()).getStateManager().getCurrentVerbosity()));
        return new Crew(main, bob, crew.getId());
    }

    /** A small blue square, as a PNG file. */
    private static File picture() {
        try {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    image.setRGB(x, y, 0x2060c0);
                }
            }
            File file = File.createTempFile("bob", ".png");
            file.deleteOnExit();
            ImageIO.write(image, "png", file);
            return file;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The member with the given first name as the active group's avatar list holds it. */
    public static UserStatusAndAvatar member(MainActivity main, String firstName) {
        SortedList<UserStatusAndAvatar> users = screen(main).getActiveGroupViewModel().getActiveGroupUsers();
        for (int i = 0; i < users.size(); i++) {
            if (firstName.equals(users.get(i).getFirstName())) {
                return users.get(i);
            }
        }
        return null;
    }

    /** The active group screen's binding. */
    public static FragmentActiveGroupBinding screen(MainActivity main) {
        return DataBindingUtil.findBinding(main.getFragmentManager().findFragmentById(R.id.content_frame).getView());
    }

    /**
     * Another member's phone talking: on a thread of its own it streams the given PCM frames, one
     * each 20 ms, to a new media URL, and posts the PTT event once the stream has begun.
     */
    public static Thread talkAs(UserIdTokenResponse who, String groupId, short[][] frames) {
        String base = HostTelneTec.server().getBaseUrl();
        String media = base + "/media/" + UUID.randomUUID() + ".ov";
        Thread phone = new Thread(() -> {
            OpusCodec codec = new OpusCodec(16000, OpusCodec.Channels.MONO);
            try {
                HttpURLConnection put = open(who.getToken(), "PUT", media);
                put.setChunkedStreamingMode(256);
                try (OutputStream out = put.getOutputStream()) {
                    out.write("Vo10".getBytes(StandardCharsets.US_ASCII));
                    for (int f = 0; f < frames.length; f++) {
                        byte[] packet = new byte[40];
                        int length = codec.encodePcm(frames[f], 320, packet, 40);
                        out.write(length);
                        out.write(packet, 0, length);
                        out.flush();
                        if (f == 0) {
                            HttpURLConnection post = open(who.getToken(), "POST", base + "/api/ptt/" + groupId);
                            try (OutputStream body = post.getOutputStream()) {
                                body.write(("{\"media\":\"" + media + "\"}").getBytes(StandardCharsets.UTF_8));
                            }
                            post.getResponseCode();
                        }
                        Thread.sleep(20);
                    }
                }
                put.getResponseCode();
            } catch (IOException | InterruptedException e) {
                throw new AssertionError(e);
            } finally {
                codec.destroy();
            }
        });
        phone.start();
        return phone;
    }

    /**
     * The user's talk from another of their phones, in the active group: the whole stream to the
     * media URL, then the PTT event.
     */
    public static void talk(String media, byte[] stream) throws IOException {
        HttpURLConnection put = open(TelneTec.getToken(), "PUT", media);
        put.setChunkedStreamingMode(256);
        try (OutputStream out = put.getOutputStream()) {
            out.write(stream);
        }
        assertEquals(204, put.getResponseCode());
        String group = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("activeGroupId", null);
        HttpURLConnection post = open(TelneTec.getToken(), "POST", HostTelneTec.server().getBaseUrl() + "/api/ptt/" + group);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("{\"media\":\"" + media + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(204, post.getResponseCode());
    }

    private static HttpURLConnection open(String token, String method, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", token);
        connection.setRequestProperty("Content-Type", "application/json");
        return connection;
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
