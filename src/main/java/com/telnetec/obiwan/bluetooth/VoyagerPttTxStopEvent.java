package com.telnetec.obiwan.bluetooth;

/**
 * A marker to denote the PTT button on Voyager has been released.
 */
public final class VoyagerPttTxStopEvent extends AccessoryEvent {
    /**
     * Package-private, so only this package can create the event.
     */
    VoyagerPttTxStopEvent() {}
}
