package com.telnetec.obiwan.accessory;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.databinding.DataBindingUtil;
import android.os.PowerManager;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;
import com.telnetec.obiwan.databinding.AccessorySetupBinding;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.util.VoyagerPairingUiUtil;
import com.telnetec.obiwan.interactors.background.OBBluetoothService;
import com.telnetec.obiwan.presenters.main.MainActivity;
import com.telnetec.obiwan.presenters.preferences.OrionAccessoryActivity2_;
import com.telnetec.obiwan.presenters.preferences.PreferencesActivity;
import com.telnetec.obiwan.routers.setup.SetupActivity;

import com.telnetec.obiwan.host.AppRun;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** The phone's side for the accessory tests: Bluetooth on, permissions granted, what the screen shows. */
final class Accessories {
    private Accessories() {
    }

    /**
     * A fresh phone for each test: the app's process-wide statics that the sandbox keeps between
     * tests are cleared (TelneTec's cached setup component, OBBluetoothService's scanning flag,
     * which an earlier test's unfinished 20 s search still holds), accessories of earlier tests are
     * off.
     */
    static void phoneWithBluetooth() {
        try {
            java.lang.reflect.Field cached = TelneTec.class.getDeclaredField("setupActivityComponent");
            cached.setAccessible(true);
            cached.set(null, null);
            java.lang.reflect.Field scanning = OBBluetoothService.class.getDeclaredField("bleScanning");
            scanning.setAccessible(true);
            scanning.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        VoyagerAccessory.switchAllOff();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static BluetoothCoordinator coordinator() {
        return ((TelneTec) RuntimeEnvironment.getApplication()).getApplicationComponent().getBluetoothCoordinator();
    }

    /** Logs in, pairs the accessory as the setup does, then Settings -> Accessory. */
    static android.app.Activity accessoryScreen(VoyagerAccessory accessory, String email) {
        MainActivity main = (MainActivity) AppRun.logIn(email, "secret1", MainActivity.class);
        // (As the setup's LED page: it takes the first answer of the link, PairAccessoryTest.)
        coordinator().connectToGattServerOnBluetoothDevice(accessory.device).take(1).subscribe();
        AppRun.await(() -> coordinator().getCurrentAccessory() != null && coordinator().getCurrentAccessory().isConnectedToPhone());
        ((android.widget.ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 5, 5);
        android.app.Activity settings = AppRun.follow(main, PreferencesActivity.class);
        AppRun.idle();
        android.widget.ListView list = settings.findViewById(android.R.id.list);
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        return AppRun.follow(settings, OrionAccessoryActivity2_.class);
    }

    /** As AppRun.await, for the accessory's settings: the app pauses 2 s before each write to it. */
    static <T> T awaitLong(java.util.function.Supplier<T> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                return AppRun.await(condition);
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** The newest dialog once it has the given title. */
    static android.app.AlertDialog dialog(String title) {
        return AppRun.await(() -> {
            android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && title.equals(String.valueOf(shadowOf(dialog).getTitle())) ? dialog : null;
        });
    }

    /** The W/R/B pattern the LED page shows. */
    static String ledPattern(SetupActivity setup) {
        AccessorySetupBinding binding = DataBindingUtil.findBinding(setup.findViewById(R.id.led_container));
        return VoyagerPairingUiUtil.getLedParingSequenceStringFromLedIntMap(binding.getLedStateMap());
    }
}
