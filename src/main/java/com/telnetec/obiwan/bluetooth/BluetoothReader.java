/*
 * Emits BLEScanResult values through observe; Factory hands out readers through
 * getNewBluetoothReader.
 */
package com.telnetec.obiwan.bluetooth;

import rx.Observable;

interface BluetoothReader {

    Observable<BLEScanResult> observe();

    interface Factory {
        BluetoothReader getNewBluetoothReader();
    }
}
