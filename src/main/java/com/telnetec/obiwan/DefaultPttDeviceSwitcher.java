/*
 * Chooses which of three PTT devices is active and announces each choice on a subject. At
 * construction it picks hardware PTT if the phone supports it, otherwise VOYAGER when a Bluetooth
 * accessory is already connected, otherwise APPTALK. After that it follows accessory connect and
 * disconnect events. Every change goes through the synchronized switchDevice, which records the
 * type, emits the matching device and reports the type to analytics.
 */
package com.telnetec.obiwan;

import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.bluetooth.AccessoryConnectedEvent;
import com.telnetec.obiwan.bluetooth.AccessoryDisconnectedEvent;
import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;
import com.telnetec.obiwan.bluetooth.VoyagerPttDevice;
import com.telnetec.obiwan.core.PttDevice;
import com.telnetec.obiwan.frameworks.util.PhoneUtil;
import com.telnetec.obiwan.internalptt.AppTalkPttDevice;
import com.telnetec.obiwan.internalptt.InternalPttDevice;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import timber.log.Timber;

public class DefaultPttDeviceSwitcher implements PttDeviceSwitcher {

    /**
     * Volatile so that getCurrentPttDevice and getCurrentPttDeviceType, called on other threads
     * without the lock, see the latest type.
     */
    private volatile PttDeviceType currentDeviceType = PttDeviceType.APPTALK;
    private VoyagerPttDevice voyagerPttDevice;
    private InternalPttDevice internalPttDevice;
    private AppTalkPttDevice appTalkPttDevice;
    private Subject<PttDevice> pttDeviceSubject;
    private final Analytics analytics;


    public DefaultPttDeviceSwitcher(final VoyagerPttDevice voyagerPttDevice, final InternalPttDevice internalPttDevice, final AppTalkPttDevice appTalkPttDevice,
                                    final BluetoothCoordinator bluetoothCoordinator, final Analytics analytics) {
        this.voyagerPttDevice = voyagerPttDevice;
        this.internalPttDevice = internalPttDevice;
        this.appTalkPttDevice = appTalkPttDevice;
        this.analytics = analytics;

        // A PublishSubject only delivers to subscribers devices switched after they subscribe. The
        // initial choice below is emitted before anyone can subscribe, so consumers read
        // getCurrentPttDevice for the starting device.
        pttDeviceSubject = PublishSubject.create();

        if (PhoneUtil.supportsHwPtt()) {
            switchDevice(PttDeviceType.HWPTT);
        } else {
            if (bluetoothCoordinator.getCurrentAccessory() == null) {
                switchDevice(PttDeviceType.APPTALK);
            } else {
                switchDevice(PttDeviceType.VOYAGER);
            }
        }

        // Any accessory connection switches to VOYAGER, including from HWPTT.
        bluetoothCoordinator.observeAccessoryEvents(AccessoryConnectedEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(accessoryConnectedEvent -> switchDevice(PttDeviceType.VOYAGER));

        bluetoothCoordinator.observeAccessoryEvents(AccessoryDisconnectedEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(accessoryDisconnectedEvent -> {
                    // Inside the lambda, this is the switcher itself, so this is the same monitor
                    // that switchDevice locks. The check and the fallback switch therefore cannot
                    // interleave with another switch.
                    synchronized (this) {
                        if (bluetoothCoordinator.getCurrentAccessory() == null && getCurrentPttDeviceType() == PttDeviceType.VOYAGER) {
                            //The Accessory has disconnected while voyager was in use, so we should go back to app talk
                            switchDevice(PttDeviceType.APPTALK);
                        } //else nothing to do, the accessory has disconnected and we arent even using it
                    }
                });
    }

    /**
     * Synchronized so that the stored type and the emitted device always match, even when several
     * switches happen concurrently.
     */
    private synchronized void switchDevice(final PttDeviceType ptttDeviceType) {
        Timber.d("Setting PttDeviceType to: %s", ptttDeviceType);
        currentDeviceType = ptttDeviceType;

        switch (currentDeviceType) {
            case HWPTT:
                disconnectVoyager();
                connectHWPtt();
                pttDeviceSubject.onNext(internalPttDevice);
                break;
            case VOYAGER:
                connectVoyager();
                disconnectHwPtt();
                // The app-talk device is marked not ready when VOYAGER takes over; no branch here
                // sets it back to ready.
                appTalkPttDevice.setReady(false);
                pttDeviceSubject.onNext(voyagerPttDevice);
                break;
            case APPTALK:
                disconnectVoyager();
                disconnectHwPtt();
                pttDeviceSubject.onNext(appTalkPttDevice);
                break;
            default:
                throw new RuntimeException("Unknown device type: " + currentDeviceType);
        }

        analytics.setPttDeviceType(ptttDeviceType);
    }

    private void connectVoyager() {
    }

    private void connectHWPtt() {
    }

    private void disconnectHwPtt() {
    }

    private void disconnectVoyager() {
    }

    /**
     * Get the PTT device matching the current device type
     *
     * @return                               - current PTT device
     */
    @Override
    public PttDevice getCurrentPttDevice() {
        final PttDevice pttDevice;
        // Uses the same type-to-device mapping as switchDevice, read without the lock.
        switch (currentDeviceType) {
            case HWPTT:
                pttDevice = internalPttDevice;
                break;
            case VOYAGER:
                pttDevice = voyagerPttDevice;
                break;
            case APPTALK:
                pttDevice = appTalkPttDevice;
                break;
            default:
                throw new RuntimeException("Unknown device type: " + currentDeviceType);
        }

        return pttDevice;
    }

    @Override
    public PttDeviceType getCurrentPttDeviceType() {
        return currentDeviceType;
    }

    @Override
    public Observable<PttDevice> getPttDeviceChangedObservable() {
        return pttDeviceSubject;
    }

    @Override
    public void userWantsToSwitchToAppTalk() {
        // Switches unconditionally, even when an accessory is still connected.
        switchDevice(PttDeviceType.APPTALK);
    }
}
