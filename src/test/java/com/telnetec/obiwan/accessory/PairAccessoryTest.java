/*
 * Robolectric tests of the setup's LED pairing page against a VoyagerAccessory linked through the
 * PhoneGattStack shadow. Each test switches an accessory on, reaches the LED page through ledPage,
 * and uses AppRun.await for results that arrive from the shadow stack's own thread. One test
 * follows a matching pattern through the permission dialog and the battery-optimisation request to
 * MainActivity. The other alters the shown pattern so it matches nothing and expects the not-found
 * dialog.
 */
package com.telnetec.obiwan.accessory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.bluetooth.BluetoothAccessory;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.presenters.main.MainActivity;
import com.telnetec.obiwan.routers.setup.SetupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J8: pairing the accessory on the setup's LED page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneGattStack.class)
public class PairAccessoryTest {

    @Before
    public void phone() {
        // Runs before each test, ahead of any accessory or activity the test creates.
        Accessories.phoneWithBluetooth();
    }

    /**
     * A user who left the setup on its power-on page starts the app again: Splash continues it.
     * With location on, the power-on page's next (its location settings check) opens the LED page.
     */
    private static SetupActivity ledPage() {
        String email = AppRun.createAccount("Pat Doe", "secret1");
        AppRun.logIn(email, "secret1", MainActivity.class);
        // commit, not apply, writes synchronously, so both values are stored before SetupActivity
        // is launched and reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("obCurrentSetupComplete", false)
                .putInt("obCurrentSetupPage", 3).commit();
        SetupActivity setup = (SetupActivity) AppRun.launchOldFlow(SetupActivity.class);
        LocationManager location = (LocationManager) setup.getSystemService(Context.LOCATION_SERVICE);
        // Both the location switch and the network provider are turned on before the click, so the
        // check behind next passes.
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        setup.findViewById(R.id.accessory_next_button).performClick();
        // Returns once the LED page's connect button exists, which means the page has been swapped
        // in.
        AppRun.await(() -> setup.findViewById(R.id.accessory_lights_connect_button));
        return setup;
    }

    @Test
    public void theNearbyAccessorysPatternShowsAndConnectPairsItThenMainOpens() {
        VoyagerAccessory accessory = new VoyagerAccessory("Voyager 4F2A", "00:11:22:33:44:55");
        // Set before the accessory is switched on and connected, so the Device Color ID read
        // returns this ordinal and the assertion after connect can compare it.
        accessory.chassisColor = BluetoothAccessory.ChassisColor.BLACK_GRADIENT.ordinal();
        accessory.switchOn();
        SetupActivity setup = ledPage();
        // The expected pattern comes from the app's own helper applied to the advertised name. The
        // wait passes once the page shows it, which means the scan found this accessory.
        String pattern = BluetoothAccessory.getLedPairingSequenceString(accessory.name);
        AppRun.await(() -> pattern.equals(Accessories.ledPattern(setup)));

        setup.findViewById(R.id.accessory_lights_connect_button).performClick();
        // By the time the permission dialog shows, the coordinator's current accessory must
        // already carry the colour read over GATT.
        AlertDialog prompt = Accessories.dialog(setup.getString(R.string.permission_title));
        assertEquals(BluetoothAccessory.ChassisColor.BLACK_GRADIENT.ordinal(),
                Accessories.coordinator().getCurrentAccessory().getChassisColorId());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the dialog must start the system's battery-optimisation exemption request. The
        // test answers RESULT_OK itself, because no system screen runs here.
        Intent request = AppRun.await(() -> shadowOf(setup).getNextStartedActivityForResult()).intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        shadowOf(setup).receiveResult(request, Activity.RESULT_OK, null);
        // getNextStartedActivity consumes one intent per call, so each poll skips an intent that
        // is not MainActivity and looks at the next one.
        AppRun.await(() -> {
            Intent next = shadowOf(setup).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
        // The link must still be up after the hand-over to MainActivity.
        assertEquals(true, accessory.isConnected());
    }

    @Test
    public void tappedLedsThatMatchNoAccessoryShowNotFound() {
        new VoyagerAccessory("Voyager 77B0", "00:11:22:33:44:66").switchOn();
        SetupActivity setup = ledPage();
        // A five-character pattern means the page shows some accessory's pattern. It is kept so it
        // can be compared after the tap.
        AppRun.await(() -> Accessories.ledPattern(setup).length() == 5);
        String shown = Accessories.ledPattern(setup);
        // The user taps the first LED: the pattern now matches no accessory.
        setup.findViewById(R.id.led_one).performClick();
        setup.findViewById(R.id.accessory_lights_connect_button).performClick();
        AlertDialog notFound = Accessories.dialog(setup.getString(R.string.accessory_not_found_label));
        // The tap must have changed the shown pattern, and the dialog must carry the not-found
        // explanation.
        assertEquals(false, shown.equals(Accessories.ledPattern(setup)));
        assertEquals(setup.getString(R.string.accessory_not_found_dialog_info_label),
                shadowOf(notFound).getMessage().toString());
    }
}
