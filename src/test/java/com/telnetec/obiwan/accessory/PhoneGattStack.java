/*
 * A Robolectric shadow of BluetoothGatt that plays the phone's side of a link to a
 * VoyagerAccessory. The accessory drives it through linkUp, linkDown and notification. The app's
 * GATT calls reach the @Implementation methods, which check the busy, connected and closed flags,
 * then post the peripheral's answer to one shared HandlerThread, where the app's callback fires.
 * begin claims the single operation slot, and each posted answer calls end before invoking the
 * callback, so the app can start its next operation from inside that callback. After close, every
 * posted task finds the link closed and delivers nothing.
 */
package com.telnetec.obiwan.accessory;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.HandlerThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The phone's part of a BLE link (what Android's GATT client stack does), for tests that use
 * {@link VoyagerAccessory}: like Android, one GATT operation runs at a time (a read, write or
 * descriptor write started while another is pending is refused), and every answer of the
 * peripheral reaches the app's {@link BluetoothGattCallback} later, on the stack's own thread.
 * Robolectric's own shadow answers at once, inside the call. Use with
 * {@code @Config(shadows = PhoneGattStack.class)}.
 */
@Implements(BluetoothGatt.class)
public class PhoneGattStack extends ShadowBluetoothGatt {
    /**
     * One thread serves every shadow instance and is made on the first post. Tasks on its looper
     * run in posting order, so answers arrive in the order their operations started.
     */
    private static HandlerThread thread;

    @RealObject
    private BluetoothGatt gatt;
    private VoyagerAccessory peer;
    private List<BluetoothGattService> services = new ArrayList<>();
    /**
     * Set by begin and cleared by end or by a link drop, so a drop during an operation does not
     * leave the stack refusing every later call.
     */
    private boolean busy;
    private boolean connected;
    private boolean closed;

    /**
     * The thread is created under the class lock, so concurrent first callers still share one
     * thread.
     */
    static synchronized void post(Runnable runnable) {
        if (thread == null) {
            thread = new HandlerThread("bluetooth-stack");
            thread.start();
        }
        new Handler(thread.getLooper()).post(runnable);
    }

    /**
     * The link comes up (or the device answers the pending autoConnect), as a radio link does,
     * some time after connectGatt or connect has returned to the app.
     */
    void linkUp(VoyagerAccessory accessory) {
        peer = accessory;
        post(() -> {
            try {
                // The sleep runs on the stack thread, so connectGatt or connect has returned long
                // before onConnectionStateChange fires. It also holds back every task posted after
                // it.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // The flags are checked when the task runs, not when it is posted. A close in the
            // meantime cancels the connect, and a second linkUp on a link that is already up does
            // nothing.
            if (!closed && !connected) {
                connected = true;
                callback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        });
    }

    /** The link drops (device switched off or out of range). */
    void linkDown() {
        post(() -> {
            if (!closed && connected) {
                connected = false;
                // Clearing busy abandons any operation in flight. Its posted answer then finds the
                // link down and returns without a callback.
                busy = false;
                callback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    /** A notification from the peripheral, delivered to the app's copy of the characteristic. */
    void notification(UUID uuid, byte[] value) {
        post(() -> {
            // Only the copy from the last service discovery can match. Before discovery, services
            // is empty and the notification is dropped.
            BluetoothGattCharacteristic characteristic = find(uuid);
            if (connected && !closed && characteristic != null) {
                characteristic.setValue(value);
                callback().onCharacteristicChanged(gatt, characteristic);
            }
        });
    }

    boolean isLinked() {
        return connected && !closed;
    }

    private BluetoothGattCallback callback() {
        return getGattCallback();
    }

    /**
     * Services are searched in discovery order, so a UUID present in two services resolves to the
     * first one.
     */
    private BluetoothGattCharacteristic find(UUID uuid) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    /**
     * Admits an operation only on a live link with none pending. The false return is what the app
     * sees as a refused call.
     */
    private synchronized boolean begin() {
        if (busy || !connected || closed) {
            return false;
        }
        busy = true;
        return true;
    }

    private synchronized void end() {
        busy = false;
    }

    @Implementation
    @Override
    protected boolean connect() {
        // Reconnects to the accessory of the last linkUp. A link still waiting for the accessory
        // to switch on has no peer yet, and comes up from switchOn instead.
        if (peer != null) {
            linkUp(peer);
        }
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        linkDown();
    }

    @Implementation
    @Override
    protected void close() {
        // The link is marked closed at once, on the caller's thread, and the accessory drops it,
        // so a later switchOn does not bring it back up.
        closed = true;
        connected = false;
        if (peer != null) {
            peer.closed(this);
        }
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (!begin()) {
            return false;
        }
        post(() -> {
            // A link that dropped or closed in the meantime gets no answer. end is not needed:
            // linkDown has cleared busy, and after close begin refuses anyway.
            if (!isLinked()) {
                return;
            }
            // Each discovery takes new objects from the accessory, so values set on one
            // connection's characteristics do not carry over to the next.
            services = peer.services();
            end();
            callback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        // Returns a copy of the list, so the app cannot change the discovered set. The service
        // objects inside are the same ones.
        return new ArrayList<>(services);
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // Always accepts and takes no operation slot. Whether notifications reach the app depends
        // only on the link being up and on discovery, as notification checks.
        return true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Refused at once, without using the slot, unless the characteristic declares
        // PROPERTY_READ, which services() sets only where the spec has read.
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0 || !begin()) {
            return false;
        }
        post(() -> {
            if (!isLinked()) {
                return;
            }
            byte[] value = peer.read(characteristic.getUuid());
            end();
            // A null from the accessory becomes a GATT_READ_NOT_PERMITTED answer, not a refused
            // call.
            if (value == null) {
                callback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_READ_NOT_PERMITTED);
            } else {
                characteristic.setValue(value);
                callback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        if ((characteristic.getProperties() & writable) == 0 || !begin()) {
            return false;
        }
        // The value is copied on the caller's thread, so a value the app sets on the
        // characteristic before the task runs cannot change what this write delivers.
        byte[] value = characteristic.getValue() == null ? null : characteristic.getValue().clone();
        post(() -> {
            if (!isLinked()) {
                return;
            }
            peer.write(characteristic.getUuid(), value);
            end();
            callback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        // Descriptor writes skip the property check and never reach the accessory. They only
        // occupy the slot and answer success.
        if (!begin()) {
            return false;
        }
        post(() -> {
            if (!isLinked()) {
                return;
            }
            end();
            callback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }
}
