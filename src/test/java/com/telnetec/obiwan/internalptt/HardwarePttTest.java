/*
 * Checks that on a Sonim phone the hardware PTT key, sent as key-down and key-up broadcasts,
 * records what the microphone hears and sends it to the group. The test joins the echo chamber,
 * holds the key for 1.5 s of device and wall time, then finds the transmit stat posted after the
 * press and decodes the stream it names.
 */
package com.telnetec.obiwan.internalptt;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.telnetec.obiwan.frameworks.audio.HostAudio;
import com.telnetec.obiwan.host.HostTelneTec;
import com.telnetec.obiwan.presenters.activegroup.ActiveGroupRun;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
// A Sonim phone: its PTT key is broadcast as key down and key up.
@Config(application = SonimPhone.class, shadows = HostAudio.class)
public class HardwarePttTest {

    @Test
    public void thePhonesPttKeyTalksToTheGroup() throws Exception {
        HostAudio.microphoneHears(440);
        MainActivity main = ActiveGroupRun.joinEchoChamber();
        ActiveGroupRun.pass(1000);
        // Stats are counted before the key goes down, so the later search skips every stat posted
        // earlier.
        int stats = HostTelneTec.server().getStats().size();

        main.sendBroadcast(new Intent("com.sonim.intent.action.PTT_KEY_DOWN"));
        ActiveGroupRun.pass(1500);
        main.sendBroadcast(new Intent("com.sonim.intent.action.PTT_KEY_UP"));

        JsonObject tx = ActiveGroupRun.stat(stats, "endStream");
        assertTrue(tx.toString(), tx.has("transmitPtt"));
        short[] sent = ActiveGroupRun.decodeStream(tx.get("streamUrl").getAsString());
        // At 16000 samples a second, the 1.5 s hold must give more than one second of decoded
        // audio.
        assertTrue("seconds sent: " + sent.length / 16000.0, sent.length > 16000);
        assertTrue(HostAudio.toneShare(sent, 1600, sent.length, 440) > 0.9);
    }
}
