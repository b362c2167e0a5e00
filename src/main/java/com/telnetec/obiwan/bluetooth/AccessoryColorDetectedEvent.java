package com.telnetec.obiwan.bluetooth;

/**
 * Emitted when the accessory reports the color ID associated with its chassis.
 */
public final class AccessoryColorDetectedEvent extends AccessoryEvent {
    /**
     * Package-private, so only this package publishes it; it carries no data.
     */
    AccessoryColorDetectedEvent() { }
}
