/*
 * Checks audio in both directions between the paired accessory and the active group. The setup
 * resets the phone, joins the Echo Chamber and pairs the accessory, then waits for the link, the
 * API channel and a media base. Each test builds Opus frames with tone and sends them one way. It
 * then compares decoded samples, not encoded bytes, using decode.
 */
package com.telnetec.obiwan.accessory;

import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.audio.HostAudio;
import com.telnetec.obiwan.frameworks.opus.OpusCodec;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.host.HostTelneTec;
import com.telnetec.obiwan.presenters.activegroup.ActiveGroupRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** J25: talking and hearing through the paired accessory in the active group. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneGattStack.class, HostAudio.class})
public class AccessoryTalkTest {
    // Fifty 20 ms frames, so each tone lasts one second.
    private static final int FRAMES = 50;

    private VoyagerAccessory accessory;

    /** In the Echo Chamber with the accessory paired (as the setup's LED page does it). */
    @Before
    public void inTheGroupWithTheAccessory() {
        Accessories.phoneWithBluetooth();
        accessory = new VoyagerAccessory("Voyager 5D10", "00:11:22:33:44:88");
        accessory.switchOn();
        ActiveGroupRun.joinEchoChamber();
        Accessories.coordinator().connectToGattServerOnBluetoothDevice(accessory.device).subscribe();
        // currentMediaBase must be set here because the second test builds its media name from it.
        AppRun.await(() -> Accessories.coordinator().getCurrentAccessory().isConnectedToPhone()
                && TelneTec.isApiChannelStateOpen() && TelneTec.currentMediaBase != null);
    }

    @Test
    public void theAccessorysPttButtonSendsItsAudioToTheGroup() throws Exception {
        // The number of stats the server holds before the talk, handed with "endStream" to
        // ActiveGroupRun.stat below.
        int stats = HostTelneTec.server().getStats().size();
        List<byte[]> said = tone(587);

        accessory.talk(new byte[]{1}, said);

        // Once the upload has ended the transmit stat is posted; the PTT event went to the group.
        ActiveGroupRun.stat(stats, "endStream");
        List<JsonObject> ptts = HostTelneTec.server().getPtts(group());
        // Exactly one PTT event must be posted for the single talk.
        assertEquals(1, ptts.size());
        // The uploaded media, decoded to PCM, must equal the decoded input sample for sample.
        short[] sent = ActiveGroupRun.decodeStream(ptts.get(0).get("media").getAsString());
        assertArrayEquals(decode(said), sent);
    }

    @Test
    public void aTalkInTheGroupIsPlayedOnTheAccessory() throws Exception {
        List<byte[]> said = tone(523);
        // A random UUID keeps each media name unique under the current media base.
        String media = TelneTec.currentMediaBase + UUID.randomUUID() + ".ov";

        talk(media, said);

        // Waits for the accessory to report the end of a played stream before comparing what it
        // played.
        AppRun.await(() -> accessory.streamsEnded > 0);
        assertArrayEquals(decode(said), decode(accessory.framesPlayed));
    }

    /** One second of a tone, as 20 ms Opus frames of at most 40 bytes (what the accessory sends). */
    private static List<byte[]> tone(double hz) {
        OpusCodec codec = new OpusCodec(16000, OpusCodec.Channels.MONO);
        List<byte[]> frames = new ArrayList<>();
        for (int f = 0; f < FRAMES; f++) {
            short[] pcm = new short[320];
            for (int i = 0; i < 320; i++) {
                // The sample index f * 320 + i continues across frames, so the sine keeps its
                // phase where frames join. At 16000 Hz, 320 samples make 20 ms; 8000 is the
                // amplitude.
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * (f * 320 + i) / 16000));
            }
            byte[] packet = new byte[40];
            // encodePcm returns the packet length, so each frame is cut to the bytes actually
            // written, at most 40.
            frames.add(Arrays.copyOf(packet, codec.encodePcm(pcm, 320, packet, 40)));
        }
        codec.destroy();
        return frames;
    }

    private static short[] decode(List<byte[]> frames) {
        OpusCodec codec = new OpusCodec(16000, OpusCodec.Channels.MONO);
        short[] pcm = new short[0];
        for (byte[] frame : frames) {
            short[] out = new short[320];
            int samples = codec.decodeOpus(frame, frame.length, out, 320);
            // The output grows by each frame's decoded count and the new samples are copied to its
            // tail. If every frame decodes to 320 samples, 50 frames give 16000.
            pcm = Arrays.copyOf(pcm, pcm.length + samples);
            System.arraycopy(out, 0, pcm, pcm.length - samples, samples);
        }
        codec.destroy();
        return pcm;
    }

    /** Another member's talk (the Echo user's, in the Echo Chamber): the stream, then the PTT event. */
    private static void talk(String media, List<byte[]> frames) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.writeBytes("Vo10".getBytes(StandardCharsets.US_ASCII));
        for (byte[] frame : frames) {
            // write(int) stores one byte, the frame length, before each frame; tone frames are at
            // most 40 bytes, so the length fits.
            stream.write(frame.length);
            stream.writeBytes(frame);
        }
        ActiveGroupRun.talk(media, stream.toByteArray());
    }

    private static String group() {
        // The active group id the app stored in default preferences, used to look up the group's
        // PTT events.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("activeGroupId", null);
    }
}
