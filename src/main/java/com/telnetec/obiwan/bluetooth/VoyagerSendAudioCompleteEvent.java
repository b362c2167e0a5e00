package com.telnetec.obiwan.bluetooth;

/**
 * A marker to denote that sending audio to the accessory has completed.
 */
public final class VoyagerSendAudioCompleteEvent extends AccessoryEvent {
    /**
     * Package-private, so only this package can create the event.
     */
    VoyagerSendAudioCompleteEvent() {}
}
