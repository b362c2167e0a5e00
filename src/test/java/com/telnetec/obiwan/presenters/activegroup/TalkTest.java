/*
 * Drives the on-screen talk button with touch events and checks what reaches the group. A full
 * hold sends the microphone's tone as the stream named by the transmit stat. A cancelled touch
 * still ends the transmission. The button watches the device's talk permission only while the
 * activity is resumed. The talk tests count the server's stats before touching, so
 * ActiveGroupRun.stat looks only at newer ones, and ActiveGroupRun.pass moves both the main looper
 * and real time in 20 ms steps.
 */
package com.telnetec.obiwan.presenters.activegroup;

import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.audio.HostAudio;
import com.telnetec.obiwan.host.HostTelneTec;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import io.reactivex.subjects.BehaviorSubject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAudio.class)
public class TalkTest {

    @Test
    public void holdingTheTalkButtonSendsWhatTheMicrophoneHearsToTheGroup() throws Exception {
        // The microphone is given tone 440, the same tone that toneShare measures in the sent
        // stream below.
        HostAudio.microphoneHears(440);
        MainActivity main = ActiveGroupRun.joinEchoChamber();
        View talk = main.findViewById(R.id.ptt_button);
        // The hold starts only once the button is enabled after joining.
        AppRun.await(talk::isEnabled);
        // The speaker is made before the press, so its recorded samples can be checked to begin
        // with the go cue.
        HostAudio.Speaker speaker = new HostAudio.Speaker();
        int stats = HostTelneTec.server().getStats().size();

        ActiveGroupRun.touch(talk, MotionEvent.ACTION_DOWN);
        ActiveGroupRun.pass(1500);
        ActiveGroupRun.touch(talk, MotionEvent.ACTION_UP);
        // The button lets go once its press animation has run.
        ActiveGroupRun.pass(1000);

        // The "go" cue sounds first.
        short[] go = cue(com.telnetec.obiwan.internalptt.R.raw.go__16k_16bit);
        // Only the first go.length samples are compared, so sound played after the cue does not
        // affect the check.
        assertArrayEquals(go, Arrays.copyOf(speaker.samples(), go.length));
        // Once the upload ends the transmit stat is posted; it names the stream, and the PTT
        // event went to the group.
        JsonObject tx = ActiveGroupRun.stat(stats, "endStream");
        assertTrue(tx.toString(), tx.has("transmitPtt"));
        short[] sent = ActiveGroupRun.decodeStream(tx.get("streamUrl").getAsString());
        // At 16000 samples a second, a 1.5 s hold must decode to more than 16000 samples.
        assertTrue("seconds sent: " + sent.length / 16000.0, sent.length > 16000);
        double share = HostAudio.toneShare(sent, 1600, sent.length, 440);
        assertTrue("share of the tone " + share, share > 0.9);
        // The echo chamber says it back; the test ends once that has played.
        ActiveGroupRun.stat(stats, "endPlayback");
    }

    @Test
    public void aCancelledHoldOnTheTalkButtonEndsTheTransmission() {
        HostAudio.microphoneHears(440);
        MainActivity main = ActiveGroupRun.joinEchoChamber();
        View talk = main.findViewById(R.id.ptt_button);
        AppRun.await(talk::isEnabled);
        int stats = HostTelneTec.server().getStats().size();

        ActiveGroupRun.touch(talk, MotionEvent.ACTION_DOWN);
        ActiveGroupRun.pass(1500);
        // The system takes the gesture away while the finger is still down.
        ActiveGroupRun.touch(talk, MotionEvent.ACTION_CANCEL);
        ActiveGroupRun.pass(1000);

        // A cancel ends the transmission as a release would, so the transmit stat is still posted.
        assertTrue(ActiveGroupRun.stat(stats, "endStream").has("transmitPtt"));
    }

    @Test
    public void theTalkButtonWatchesWhetherItMayTalkOnlyWhileTheScreenIsShown() {
        MainActivity main = ActiveGroupRun.joinEchoChamber();
        View talk = main.findViewById(R.id.ptt_button);
        AppRun.await(talk::isEnabled);
        // What the device says about whether the user may talk, which the button watches.
        BehaviorSubject<?> txAllowed = ReflectionHelpers.getField(((TelneTec) RuntimeEnvironment.getApplication())
                .getApplicationComponent().getPttDeviceSwitcher().getCurrentPttDevice(), "txAllowedSubject");

        // The user leaves the app and comes back, again and again.
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(main), "controller");
        // Repeating the pause and resume shows that each pause drops the subscription the previous
        // resume made, not only the first one.
        for (int i = 0; i < 3; i++) {
            screen.pause();
            // The observer is gone as soon as the pause returns, so this check does not wait.
            assertFalse(txAllowed.hasObservers());
            screen.resume();
            // Resuming subscribes again, but not necessarily at once, so this check waits for it.
            AppRun.await(txAllowed::hasObservers);
        }
    }

    /**
     * Reads a raw cue resource as 16-bit little-endian PCM at two bytes per sample. For example, a
     * 32000-byte file gives 16000 samples, and an odd last byte is left out by the integer
     * division.
     */
    private static short[] cue(int id) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
            byte[] bytes = in.readAllBytes();
            short[] samples = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            return samples;
        }
    }
}
