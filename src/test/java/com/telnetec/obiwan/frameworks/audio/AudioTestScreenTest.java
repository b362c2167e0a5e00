/*
 * Drives AudioTestActivity end to end. The test writes a file of Opus frames into the AudioTests
 * folder on external storage and clicks the screen's conversion button. It then checks the size of
 * the decoded raw file and that the HostAudio speaker heard the tone.
 */
package com.telnetec.obiwan.frameworks.audio;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.frameworks.opus.OpusCodec;
import com.telnetec.obiwan.presenters.main.AudioTestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAudio.class)
public class AudioTestScreenTest {

    /** libopus's own padding, which the developer uses to make the fixed 28-byte frames. */
    private interface LibOpus extends Library {
        /**
         * Loads the host machine's libopus through JNA, used here only to pad frames.
         */
        LibOpus INSTANCE = Native.load("libopus.so.0", LibOpus.class);

        int opus_packet_pad(byte[] data, int length, int newLength);
    }

    /**
     * 50 frames of 320 samples make 16 000 samples, which is one second at 16 kHz.
     */
    private static final int FRAMES = 50;

    @Test
    public void theTestButtonDecodesTheOpusFileAndPlaysIt() throws Exception {
        // The developer puts a second of a 440 Hz tone, Opus in 28-byte frames, on the phone.
        File dir = new File(Environment.getExternalStorageDirectory(), "AudioTests");
        dir.mkdirs();
        OpusCodec codec = new OpusCodec(16000, OpusCodec.Channels.MONO);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "rx_opus.opuss"))) {
            for (int f = 0; f < FRAMES; f++) {
                short[] pcm = new short[320];
                for (int i = 0; i < 320; i++) {
                    // Indexing by f * 320 + i keeps the sine continuous across frame boundaries.
                    pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (f * 320 + i) / 16000));
                }
                byte[] frame = new byte[28];
                int length = codec.encodePcm(pcm, 320, frame, 28);
                // libopus returns 0 on success; padding makes every frame in the file exactly 28
                // bytes.
                assertEquals(0, LibOpus.INSTANCE.opus_packet_pad(frame, length, 28));
                out.write(frame);
            }
        }
        codec.destroy();
        // The speaker is created before the screen, so it is already listening when the app writes
        // audio.
        HostAudio.Speaker speaker = new HostAudio.Speaker();

        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), AudioTestActivity.class.getName());
        assertNotNull("in the manifest", RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        Activity screen = Robolectric.buildActivity(AudioTestActivity.class, intent).setup().get();
        screen.findViewById(R.id.pcm_to_opus).performClick();

        // 16 000 samples of 16-bit PCM take 32 000 bytes.
        assertEquals(FRAMES * 320 * 2, new File(dir, "rx_opus.raw").length());
        short[] played = speaker.samples();
        assertEquals(FRAMES * 320, played.length);
        // Measures from sample 1600, skipping the first tenth of a second.
        double share = HostAudio.toneShare(played, 1600, played.length, 440);
        assertTrue("share of the tone " + share, share > 0.9);
    }
}
