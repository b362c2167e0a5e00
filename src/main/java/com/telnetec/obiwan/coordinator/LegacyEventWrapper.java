/*
 * Turns Rx events from the Bluetooth coordinator and the PTT device switcher into local broadcasts
 * with fixed action strings. The constructor subscribes to the accessory event types, to Bluetooth
 * on/off and to PTT device changes, all on the io scheduler, and sends a broadcast for each event.
 * Device changes are handled by onPttDeviceChange, which replaces the TX start and TX complete
 * subscriptions on the active device, and it is also called once at once for the current device.
 * Disconnect events go through broadcastMessage, which copies a bundle into string extras; the
 * other events are sent with no extras.
 */
package com.telnetec.obiwan.coordinator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.bluetooth.AccessoryColorDetectedEvent;
import com.telnetec.obiwan.bluetooth.AccessoryConnectedEvent;
import com.telnetec.obiwan.bluetooth.AccessoryDisconnectedEvent;
import com.telnetec.obiwan.bluetooth.AccessoryMutedEvent;
import com.telnetec.obiwan.bluetooth.AccessoryUnmutedEvent;
import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;
import com.telnetec.obiwan.core.PttDevice;
import com.telnetec.obiwan.core.TxCompleteEvent;
import com.telnetec.obiwan.core.TxStartEvent;
import com.telnetec.obiwan.frameworks.util.Util;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Iterator;
import java.util.Set;

/**
 * Listens to newer events and publishes them as the old local broadcast strings
 */
@Deprecated
public final class LegacyEventWrapper {
    /**
     * Kept for onPttDeviceChange, which builds broadcasts after the constructor has returned.
     */
    private Context context;
    /**
     * Holds the two subscriptions to the current PTT device so they can be dropped together when
     * the device changes; null until a non-null device arrives.
     */
    private CompositeDisposable pttDeviceDisposable;

    public LegacyEventWrapper(Context context, BluetoothCoordinator bluetoothCoordinator, PttDeviceSwitcher pttDeviceSwitcher) {
        this.context = context;

        // Colour detection only signals that something changed; no colour value goes into the
        // intent.
        bluetoothCoordinator
                .observeAccessoryEvents(AccessoryColorDetectedEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(event -> {
                    Intent intent = new Intent("evt-accessory-chassis-color-updated");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                });

        bluetoothCoordinator
                .observeAccessoryEvents(AccessoryConnectedEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(event -> {
                    Intent intent = new Intent("evt-dev-connected");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                });

        bluetoothCoordinator
                .observeAccessoryEvents(AccessoryDisconnectedEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(event -> {
                    Bundle b = new Bundle();

                    // matches needs the whole reason to match, and this pattern has no regex
                    // symbols, so it works as an exact equality test; any other reason string is
                    // reported as a user shutdown, and the reason must be non-null.
                    if (event.getReason().matches("shutdownReasonBattery")) {
                        b.putString("shutdownReason", "shutdownReasonBattery");
                    } else {
                        b.putString("shutdownReason", "shutdownReasonUser");
                    }

                    // Goes through the local helper rather than Util.broadcastMessage because this
                    // broadcast carries an extra.
                    broadcastMessage(context, "evt-dev-disconnected", b);

                });

        bluetoothCoordinator
                .observeAccessoryEvents(AccessoryMutedEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(event -> {
                    Intent intent = new Intent("evt-muted");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                });

        // Each device reported by the switcher is passed to onPttDeviceChange on an io thread.
        pttDeviceSwitcher.getPttDeviceChangedObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(newPttDevice -> onPttDeviceChange(newPttDevice));

        // Wires up the device that is current now, so TX events are bridged before the switcher
        // reports any change.
        PttDevice newPttDevice = pttDeviceSwitcher.getCurrentPttDevice();
        onPttDeviceChange(newPttDevice);

        bluetoothCoordinator
                .observeAccessoryEvents(AccessoryUnmutedEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(event -> {
                    Intent intent = new Intent("evt-not-muted");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                });

        // The Bluetooth state becomes one of two actions, with no extras.
        bluetoothCoordinator
                .observeBluetoothIsOn()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(isOn -> {
                    if (isOn) {
                        Util.broadcastMessage(context, "evt-bluetooth-on");
                    } else {
                        Util.broadcastMessage(context, "evt-bluetooth-off");
                    }
                });
    }

    /**
     * Disposing the old composite first ensures events from a device that is no longer current
     * stop producing broadcasts. For example, going from device A to null disposes A's two
     * subscriptions and creates nothing; a later switch to device B then disposes the already
     * disposed composite, which has no effect, and subscribes to B.
     */
    private void onPttDeviceChange(PttDevice newPttDevice) {
        if (pttDeviceDisposable != null) {
            pttDeviceDisposable.dispose();
        }

        if (newPttDevice != null) {
            pttDeviceDisposable = new CompositeDisposable();

            // Both TX handlers run on Schedulers.single(), one shared thread, so start and stop
            // broadcasts are never sent at the same time.
            Disposable txStartDisposable = newPttDevice
                    .observePttDeviceEvents(TxStartEvent.class)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.single())
                    .subscribe(event -> {
                        Intent intent = new Intent("evt-ptt-audio-out-started");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    });
            pttDeviceDisposable.add(txStartDisposable);

            Disposable txCompleteDisposable = newPttDevice
                    .observePttDeviceEvents(TxCompleteEvent.class)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.single())
                    .subscribe(event -> {
                        Intent intent = new Intent("evt-ptt-out-stop");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    });
            pttDeviceDisposable.add(txCompleteDisposable);
        }
    }

    /**
     * A null bundle sends nothing. Each value is turned into a string by appending "", so a null
     * value arrives as "null" and a number as its decimal text; receivers must read every extra as
     * a String.
     */
    private static void broadcastMessage(Context context, String strBroadcastMessage, Bundle b) {
        if (b != null) {
            Set<String> keys = b.keySet();
            Iterator<String> keyIterator = keys.iterator();
            Intent broadcastIntent = new Intent(strBroadcastMessage);

            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                String strData = b.get(key) + "";
                broadcastIntent.putExtra(key, strData);
            }

            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        }
    }
}
