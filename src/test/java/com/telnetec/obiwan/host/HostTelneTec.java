package com.telnetec.obiwan.host;

import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.telnetec.obiwan.frameworks.TelneTec;

import java.io.IOException;
import java.io.UncheckedIOException;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part before the app starts: the stub server runs on this machine and the app's
 * server settings (API v1 and the event channel: "obServer"; API v2: "obApiServer") point at it,
 * as a developer sets them in the app's developer preferences. Then the real Application starts.
 */
public class HostTelneTec extends TelneTec {
    private static StubServer server;

    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = new StubServer();
                server.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server;
    }

    @Override
    public void onCreate() {
        // A new process: the services of an earlier run are gone.
        HostContextImpl.reset();
        // The phone has Bluetooth LE, as the accessory's phone side (PhoneGattStack) is.
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("obServer", server().getBaseUrl())
                .putString("obApiServer", server().getBaseUrl() + "/")
                .commit();
        super.onCreate();
    }
}
