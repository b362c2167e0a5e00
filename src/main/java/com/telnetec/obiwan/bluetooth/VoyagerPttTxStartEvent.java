package com.telnetec.obiwan.bluetooth;

/**
 * A marker to denote the PTT button on Voyager has been pressed.
 */
public final class VoyagerPttTxStartEvent extends AccessoryEvent {
    /**
     * Package-private, so only this package can create the event.
     */
    VoyagerPttTxStartEvent() {}
}
