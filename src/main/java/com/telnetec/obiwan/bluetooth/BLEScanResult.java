package com.telnetec.obiwan.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * One BLE scan hit: the device, its signal strength and its raw advertising data (null when the
 * scan carried no record).
 */
public class BLEScanResult {

    private final BluetoothDevice bluetoothDevice;
    private final int rssi;
    private final byte[] scanRecord;

    BLEScanResult(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }
}
