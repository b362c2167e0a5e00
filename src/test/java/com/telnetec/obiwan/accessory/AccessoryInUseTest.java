package com.telnetec.obiwan.accessory;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.preference.PreferenceManager;

import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.host.HostTelneTec;
import com.telnetec.obiwan.presenters.login.LoginActivity_;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25: the paired accessory in use. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneGattStack.class)
public class AccessoryInUseTest {

    @Before
    public void phone() {
        Accessories.phoneWithBluetooth();
    }

    /** A new start of the app on a phone whose earlier run paired the accessory "Voyager 2B6E". */
    public static class PhoneThatPairedBefore extends HostTelneTec {
        @Override
        public void onCreate() {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("obBleDeviceName", "Voyager 2B6E")
                    .putString("obBleDeviceAddress", "00:11:22:33:44:99").commit();
            super.onCreate();
        }
    }

    @Test
    @Config(application = PhoneThatPairedBefore.class)
    public void theRememberedAccessoryReconnectsWhenTheAppStartsAgainAfterAnEarlierSearchEnded() {
        VoyagerAccessory accessory = new VoyagerAccessory("Voyager 2B6E", "00:11:22:33:44:99");
        String email = AppRun.createAccount("Kim Roe", "secret1");
        // The main screen starts OBBluetoothService, which looks for the remembered accessory:
        // switched off, it is not found, and the search ends after its 20 s.
        AppRun.logIn(email, "secret1", MainActivity.class);
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        AppRun.await(() -> !scanner.getScanCallbacks().isEmpty());
        Accessories.awaitLong(() -> scanner.getScanCallbacks().isEmpty());
        // Switched on; the user opens the app again, in the same run, and it looks again.
        accessory.switchOn();
        AppRun.follow(AppRun.launchOldFlow(LoginActivity_.class), MainActivity.class);
        AppRun.await(() -> Accessories.coordinator().getCurrentAccessory().isConnectedToPhone());
        assertTrue(accessory.isConnected());
    }

    @Test
    public void thePairedAccessoryReconnectsAfterPowerCycleAndItsBatteryAndMuteReachUserAndServer() {
        VoyagerAccessory accessory = new VoyagerAccessory("Voyager 19C3", "00:11:22:33:44:77");
        accessory.switchOn();
        String email = AppRun.createAccount("Lee Ray", "secret1");
        AppRun.logIn(email, "secret1", MainActivity.class);
        // Paired as the setup's LED page does it (PairAccessoryTest).
        Accessories.coordinator().connectToGattServerOnBluetoothDevice(accessory.device).subscribe();
        AppRun.await(() -> Accessories.coordinator().getCurrentAccessory().isConnectedToPhone());
        // Switched off and on again: the phone links up again and sets the accessory up again.
        accessory.switchOff();
        AppRun.await(() -> !Accessories.coordinator().getCurrentAccessory().isConnectedToPhone());
        accessory.switchOn();
        AppRun.await(() -> Accessories.coordinator().getCurrentAccessory().isConnectedToPhone());
        assertTrue(accessory.isConnected());

        accessory.setBattery(19, 1);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification low = AppRun.await(() -> shadowOf(notifications).getNotification(0));
        assertTrue(String.valueOf(low.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith(": 20%"));
        assertEquals(19, Accessories.coordinator().getCurrentAccessory().getBatteryPercentage());

        accessory.pressMute(true);
        AppRun.await(() -> HostTelneTec.server().isMuted(email));
        accessory.pressMute(false);
        AppRun.await(() -> !HostTelneTec.server().isMuted(email));
    }
}
