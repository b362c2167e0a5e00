package com.telnetec.obiwan.interactors;

import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.audio.HostAudio;
import com.telnetec.obiwan.frameworks.opus.OpusCodec;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.host.HostTelneTec;
import com.telnetec.obiwan.presenters.activegroup.ActiveGroupRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAudio.class)
public class HearTest {

    private static final int FRAMES = 50;

    @Test
    public void aTalkInTheGroupIsPlayedAndItsStatPosted() throws Exception {
        ActiveGroupRun.joinEchoChamber();
        AppRun.await(() -> TelneTec.isApiChannelStateOpen() && TelneTec.currentMediaBase != null);
        HostAudio.Speaker speaker = new HostAudio.Speaker();
        int stats = HostTelneTec.server().getStats().size();

        // One second of a 523 Hz tone said in the echo chamber, which the Echo user says back.
        String media = TelneTec.currentMediaBase + UUID.randomUUID() + ".ov";
        talk(media, tone(523));

        // The incoming cue, then the decoded talk.
        short[] heard = AppRun.await(() -> {
            short[] samples = speaker.samples();
            return samples.length >= 4000 + FRAMES * 320 ? samples : null;
        });
        double share = HostAudio.toneShare(heard, heard.length - (FRAMES - 5) * 320, heard.length, 523);
        assertTrue("share of the tone " + share, share > 0.9);
        JsonObject rx = ActiveGroupRun.stat(stats, "endPlayback");
        assertEquals(media, rx.get("streamUrl").getAsString());
    }

    private static byte[] tone(double hz) {
        OpusCodec codec = new OpusCodec(16000, OpusCodec.Channels.MONO);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.writeBytes("Vo10".getBytes(StandardCharsets.US_ASCII));
        for (int f = 0; f < FRAMES; f++) {
            short[] pcm = new short[320];
            for (int i = 0; i < 320; i++) {
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * (f * 320 + i) / 16000));
            }
            byte[] packet = new byte[40];
            int length = codec.encodePcm(pcm, 320, packet, 40);
            stream.write(length);
            stream.write(packet, 0, length);
        }
        codec.destroy();
        return stream.toByteArray();
    }

    /** The user's talk as a phone sends it: the stream to the media URL, then the PTT event. */
    private static void talk(String media, byte[] stream) throws IOException {
        HttpURLConnection put = open(media, "PUT");
        put.setChunkedStreamingMode(256);
        try (OutputStream out = put.getOutputStream()) {
            out.write(stream);
        }
        assertEquals(204, put.getResponseCode());
        String group = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("activeGroupId", null);
        HttpURLConnection post = open(HostTelneTec.server().getBaseUrl() + "/api/ptt/" + group, "POST");
        post.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = post.getOutputStream()) {
            out.write(("{\"media\":\"" + media + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(204, post.getResponseCode());
    }

    private static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", TelneTec.getToken());
        return connection;
    }
}
