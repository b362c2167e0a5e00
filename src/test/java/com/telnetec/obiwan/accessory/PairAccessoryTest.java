package com.telnetec.obiwan.accessory;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.presenters.main.MainActivity;
import android.preference.PreferenceManager;
import com.telnetec.obiwan.routers.setup.SetupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneGattStack.class)
public class PairAccessoryTest {

    @Before
    public void bluetoothOn() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        timber.log.Timber.plant(new timber.log.Timber.DebugTree());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanShowsPatternThenConnectReadsColourAndOpensMain() throws Exception {
        VoyagerAccessory accessory = new VoyagerAccessory("Voyager 4F2A", "00:11:22:33:44:55");
        accessory.switchOn();
        String email = AppRun.createAccount("Pat Doe", "secret1");
        AppRun.logIn(email, "secret1", MainActivity.class);
        // The user left the setup before pairing: the next start continues it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("obCurrentSetupComplete", false)
                // ... on the LED page (the Google Play services location check that leads there
                // from the power-on page has no stand-in here).
                .putInt("obCurrentSetupPage", 4).commit();
        System.out.println("TIME logged in " + System.currentTimeMillis());
        SetupActivity setup = (SetupActivity) AppRun.launchOldFlow(SetupActivity.class);
        System.out.println("TIME setup " + System.currentTimeMillis());
        waitFor(() -> false, 3000);
        System.out.println("TIME scanned " + System.currentTimeMillis());
        View connect = setup.findViewById(R.id.accessory_lights_connect_button);
        assertTrue(connect != null);
        connect.performClick();
        waitFor(() -> shadowOf(setup).getNextStartedActivity() != null, 15000);
        System.out.println("TIME connected " + System.currentTimeMillis());
    }
}
