/*
 * Tests the accessory screen reached from Settings in one pass. It checks the shown battery, the
 * chassis name and the technical details page. It then changes each setting and waits for it to
 * reach the server and the accessory. Finally it disconnects and follows Connect into the setup.
 * Accessories.phoneWithBluetooth runs before the test to reset shared state, and the qualifiers
 * fix a screen size for the layouts.
 */
package com.telnetec.obiwan.accessory;

import android.app.Activity;
import android.widget.TextView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.bluetooth.BluetoothAccessory;
import com.telnetec.obiwan.component.PreferenceSwitch;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.host.HostTelneTec;
import com.telnetec.obiwan.presenters.preferences.TalkPreferencesActivity;
import com.telnetec.obiwan.presenters.preferences.TechnicalDetailsActivity_;
import com.telnetec.obiwan.routers.setup.SetupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** J23: the accessory screen, from Settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneGattStack.class, qualifiers = "w360dp-h760dp")
public class AccessoryScreenTest {

    @Before
    public void phone() {
        Accessories.phoneWithBluetooth();
    }

    @Test
    public void theScreenShowsTheAccessorySavesAndPushesItsSettingsThenForgetsIt() {
        VoyagerAccessory accessory = new VoyagerAccessory("Voyager 5D10", "00:11:22:33:44:88");
        // The colour is stored as the enum's ordinal; the assert below expects the screen to show
        // the iridescent rose name string for it.
        accessory.chassisColor = BluetoothAccessory.ChassisColor.IRIDESCENT_ROSE.ordinal();
        accessory.battery = 64;
        accessory.switchOn();
        HostTelneTec.server().setFeatureFlag("user_advanced_onyx_settings_app", true);
        String email = AppRun.createAccount("Kim Noor", "secret1");
        Activity screen = Accessories.accessoryScreen(accessory, email);

        assertEquals("64%", text(screen, R.id.text_battery_percent2));
        assertEquals(screen.getString(R.string.voyager_chassis_iridescent_rose), text(screen, R.id.text_name_accessory));
        screen.findViewById(R.id.button_more).performClick();
        Activity details = AppRun.follow(screen, TechnicalDetailsActivity_.class);
        assertEquals(Arrays.asList(accessory.serial, accessory.firmware, accessory.hardware),
                Arrays.asList(text(details, R.id.serialNumber), text(details, R.id.firmwareNumber), text(details, R.id.hardwareNumber)));

        ((PreferenceSwitch) screen.findViewById(R.id.lights_switch)).setChecked(false);
        // The server's settings string, as the asserts trace it: the first word becomes timed3
        // with the talk choice at 355, and the third word turns off with the vibration switch at
        // 361.
        AppRun.await(() -> "default off on".equals(HostTelneTec.server().getAccessorySettings(email)));

        screen.findViewById(R.id.talk_parent_container).performClick();
        Activity talk = AppRun.follow(screen, TalkPreferencesActivity.class);
        talk.findViewById(R.id.timedRadio).performClick();
        talk.findViewById(R.id.radio3Sec).performClick();
        // Timed mode with the three-second radio changes only the first word, to "timed3"; the two
        // switch words stay as they were.
        AppRun.await(() -> "timed3 off on".equals(HostTelneTec.server().getAccessorySettings(email)));
        // Pushed to the accessory after the app's pauses (2 s before each setting).
        Accessories.awaitLong(() -> Arrays.equals(new byte[]{2, 3}, accessory.appNotifications.get(11))
                && Arrays.equals(new byte[]{0}, accessory.appNotifications.get(12)));

        ((PreferenceSwitch) screen.findViewById(R.id.vibration_switch)).setChecked(false);
        AppRun.await(() -> "timed3 off off".equals(HostTelneTec.server().getAccessorySettings(email)));

        // Disconnect drops the link, leaves the coordinator with no current accessory, and makes
        // the screen show its Connect button.
        screen.findViewById(R.id.button_disconnect).performClick();
        AppRun.await(() -> !accessory.isConnected());
        assertNull(Accessories.coordinator().getCurrentAccessory());
        AppRun.await(() -> screen.findViewById(R.id.button_connect).isShown());
        // Connect leads back into the setup flow to pair again.
        screen.findViewById(R.id.button_connect).performClick();
        AppRun.follow(screen, SetupActivity.class);
    }

    /**
     * Reads a TextView's text as a String for the equality asserts.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
