/*
 * Checks playback of an incoming talk. The test joins the echo chamber, waits for an open channel
 * and a media base, and says a tone. It then waits until the speaker holds the cue plus the whole
 * talk, checks that the tail is mostly that tone, and checks that the endPlayback stat names the
 * same stream.
 */
package com.telnetec.obiwan.interactors;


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
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAudio.class)
public class HearTest {

    /**
     * Fifty frames of 320 samples each at 16000 Hz make one second.
     */
    private static final int FRAMES = 50;

    @Test
    public void aTalkInTheGroupIsPlayedAndItsStatPosted() throws Exception {
        ActiveGroupRun.joinEchoChamber();
        AppRun.await(() -> TelneTec.isApiChannelStateOpen() && TelneTec.currentMediaBase != null);
        HostAudio.Speaker speaker = new HostAudio.Speaker();
        // The stat count before talking, passed to stat as its starting point.
        int stats = HostTelneTec.server().getStats().size();

        // One second of a 523 Hz tone said in the echo chamber, which the Echo user says back.
        String media = TelneTec.currentMediaBase + UUID.randomUUID() + ".ov";
        ActiveGroupRun.talk(media, tone(523));

        // The incoming cue, then the decoded talk.
        short[] heard = AppRun.await(() -> {
            short[] samples = speaker.samples();
            // 4000 samples are allowed for the cue, plus 50 × 320 = 16000 for the talk.
            return samples.length >= 4000 + FRAMES * 320 ? samples : null;
        });
        // The window covers the last 45 frames. With 20000 samples that is 20000 − 14400 = 5600 up
        // to 20000.
        double share = HostAudio.toneShare(heard, heard.length - (FRAMES - 5) * 320, heard.length, 523);
        assertTrue("share of the tone " + share, share > 0.9);
        JsonObject rx = ActiveGroupRun.stat(stats, "endPlayback");
        assertEquals(media, rx.get("streamUrl").getAsString());
    }

    private static byte[] tone(double hz) {
        OpusCodec codec = new OpusCodec(16000, OpusCodec.Channels.MONO);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // A "Vo10" header comes first. Each packet follows, prefixed by its length in one byte;
        // write(int) keeps the low byte, and the 40-byte buffer caps each packet.
        stream.writeBytes("Vo10".getBytes(StandardCharsets.US_ASCII));
        for (int f = 0; f < FRAMES; f++) {
            short[] pcm = new short[320];
            for (int i = 0; i < 320; i++) {
                // The index f·320+i keeps the phase continuous across frames. Amplitude 8000
                // leaves headroom below the 16-bit limit.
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
}
