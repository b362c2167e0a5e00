/*
 * Walks the Echo Chamber tutorial panel from its first step to its end, with a paired accessory as
 * the PTT device. Next advances steps 1 and 5. Step 2 hides Next; a talk on the accessory's PTT
 * button then moves the panel through steps 3 and 4, and a text listener records the headers shown
 * during that talk. The shows helper waits for each header and checks the visibility of the panel
 * and of Next.
 */
package com.telnetec.obiwan.accessory;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.audio.HostAudio;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.presenters.activegroup.ActiveGroupRun;
import com.telnetec.obiwan.presenters.main.MainActivity;
import com.telnetec.obiwan.presenters.uicomponents.EchoChamberPanel;
import com.telnetec.obiwan.presenters.uicomponents.EchoChamberTutorialManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J13: the Echo Chamber tutorial, walked with the paired accessory. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneGattStack.class, HostAudio.class})
public class EchoChamberTutorialTest {

    @Test
    public void theTutorialFollowsNextAndTheAccessorysPttButtonToTheEnd() {
        Accessories.phoneWithBluetooth();
        VoyagerAccessory accessory = new VoyagerAccessory("Voyager 5D11", "00:11:22:33:44:99");
        accessory.switchOn();
        ListView groups = ActiveGroupRun.logInToGroupList();
        // Paired (as the setup's LED page does it), then the user taps the "Echo Chamber".
        Accessories.coordinator().connectToGattServerOnBluetoothDevice(accessory.device).take(1).subscribe();
        // Also waits until the PTT device switcher has chosen the accessory, so the later button
        // press goes through it.
        AppRun.await(() -> Accessories.coordinator().getCurrentAccessory() != null
                && Accessories.coordinator().getCurrentAccessory().isConnectedToPhone()
                && ((TelneTec) RuntimeEnvironment.getApplication()).getApplicationComponent().getPttDeviceSwitcher()
                .getCurrentPttDeviceType() == PttDeviceSwitcher.PttDeviceType.VOYAGER);
        shadowOf(groups).performItemClick(0);
        MainActivity main = (MainActivity) groups.getContext();
        // The panel may not exist yet right after the tap, so it is awaited.
        EchoChamberPanel panel = AppRun.await(() -> main.findViewById(R.id.echo_chamber_tutorial_panel));
        View next = panel.findViewById(R.id.next_button_view);

        shows(panel, R.string.ec_instruction_header_1, View.VISIBLE);
        next.performClick();
        // Step 2 keeps Next INVISIBLE; the accessory talk below is what moves the panel on.
        shows(panel, R.string.ec_instruction_header_2, View.INVISIBLE);

        // The accessory's PTT button: step 3 while talking; the echo, played back as it comes, and
        // the end of the talk give step 4. The headers are recorded as the panel shows them.
        List<String> headers = new ArrayList<>();
        ((TextView) panel.findViewById(R.id.step_name_text_view)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged can report the same header again, so a header is added only
                // when it differs from the last one recorded; the list then holds each shown step
                // once, in order.
                if (headers.isEmpty() || !headers.get(headers.size() - 1).contentEquals(s)) {
                    headers.add(s.toString());
                }
            }
        });
        List<byte[]> frames = new ArrayList<>(); // half a second of Opus silence
        // 25 frames of 20 ms each make the half second.
        for (int i = 0; i < 25; i++) {
            frames.add(new byte[]{(byte) 0xf8, (byte) 0xff, (byte) 0xfe});
        }
        // accessory.talk runs on its own thread, so this test thread can keep awaiting and the
        // panel can update while the talk is under way.
        Thread talk = new Thread(() -> accessory.talk(new byte[]{1}, frames));
        talk.start();
        AppRun.await(() -> !talk.isAlive());
        shows(panel, R.string.ec_instruction_header_4, View.VISIBLE);
        // The headers seen during the talk must be exactly step 3 then step 4, with nothing
        // between them.
        assertEquals(Arrays.asList(main.getString(R.string.ec_instruction_header_3),
                main.getString(R.string.ec_instruction_header_4)), headers);

        next.performClick();
        shows(panel, R.string.ec_instruction_header_5, View.VISIBLE);
        next.performClick();
        // After the last Next the panel and the black overlay are gone, and the tutorial manager
        // is back at STEP_0.
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.echo_chamber_black_overlay).getVisibility());
        assertEquals(EchoChamberPanel.CURRENT_STEP.STEP_0, EchoChamberTutorialManager.getCurrentStep());
    }

    /** The panel, shown, once it has the step's header, with the Next button as given. */
    private static void shows(EchoChamberPanel panel, int header, int next) {
        // Waits on the header text because steps change asynchronously, then checks that the panel
        // is visible and that Next has the given visibility.
        String step = panel.getContext().getString(header);
        AppRun.await(() -> step.contentEquals(((TextView) panel.findViewById(R.id.step_name_text_view)).getText()));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(next, panel.findViewById(R.id.next_button_view).getVisibility());
    }
}
