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
     * tests are cleared (TelneTec's cached setup component), accessories of earlier tests are off.
     */
    static void phoneWithBluetooth() {
        try {
            java.lang.reflect.Field cached = TelneTec.class.getDeclaredField("setupActivityComponent");
            cached.setAccessible(true);
            cached.set(null, null);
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
