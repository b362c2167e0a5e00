/*
 * Listens to connectivity broadcasts and starts the network monitor service only when the device
 * goes from disconnected to connected. onReceive reads the previous state from the default
 * SharedPreferences. It saves the new state and time through saveLastStatus, then compares the two
 * states. A loss of connectivity is only recorded. Any other action is just logged.
 */
package com.telnetec.obiwan.frameworks.network;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telnetec.obiwan.frameworks.util.PhoneUtil;
import com.telnetec.obiwan.interactors.network.OBNetworkMonitorService;

import java.util.Date;

import timber.log.Timber;

public class ConnectionStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Timber.d("Action received: " + action);
        if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            boolean state = PhoneUtil.isConnected(context);

            // read the last saved connectivity state from SharedPreferences
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            long lastUpdateTime = sharedPref.getLong("obLastConnectionTime", 0);
            // With no saved state the previous value defaults to false, so the first connected
            // broadcast starts the service.
            boolean lastState = sharedPref.getBoolean("obLastConnectionState", false);
            long currentTime = new Date().getTime();

            // Saved before the comparison, which is why the old values are read first. The next
            // broadcast compares against what is written here.
            saveLastStatus(context, state);

            // Only logs. The 20000 ms (20 s) gap does not change whether the service starts.
            if (currentTime - lastUpdateTime < 20000) {
                Timber.d("Last update was less than 20 secs ago...");
            }
            if (lastState == state) {
                Timber.d("State is the same we don't report it");
            } else if (state) {
                broadcastEvent(context, intent);
            }
        } else {
            Timber.d("onReceived() called with: " + intent);
        }
    }

    private void broadcastEvent(Context context, Intent intent) {
        Timber.i("Starting OBNetworkMonitorService because network came UP.");
        ComponentName comp = new ComponentName(context.getPackageName(), OBNetworkMonitorService.class.getName());
        // The received intent itself is redirected to the service component, so the service gets
        // the connectivity action and its extras.
        context.startService(intent.setComponent(comp));
    }

    private void saveLastStatus(Context context, boolean state) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editBook = sharedPref.edit();
        editBook.putBoolean("obLastConnectionState", state);
        editBook.putLong("obLastConnectionTime", new Date().getTime());
        editBook.apply();
    }
}
