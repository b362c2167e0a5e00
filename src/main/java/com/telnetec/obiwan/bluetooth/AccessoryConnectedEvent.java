package com.telnetec.obiwan.bluetooth;

/**
 * Published when the accessory is connected.
 */
public final class AccessoryConnectedEvent extends AccessoryEvent {
    /**
     * Package-private, so only this package publishes it; it carries no data.
     */
    AccessoryConnectedEvent() { }
}
