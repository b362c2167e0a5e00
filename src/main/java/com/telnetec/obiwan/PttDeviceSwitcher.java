/*
 * Exposes the active PTT device type, the matching device, a stream of device changes, and a way
 * to force app talk.
 */
package com.telnetec.obiwan;

import com.telnetec.obiwan.core.PttDevice;

import io.reactivex.Observable;

public interface PttDeviceSwitcher {

    enum PttDeviceType {VOYAGER, HWPTT, APPTALK}

    Observable<PttDevice> getPttDeviceChangedObservable();

    PttDeviceType getCurrentPttDeviceType();

    PttDevice getCurrentPttDevice();

    void userWantsToSwitchToAppTalk();
}
