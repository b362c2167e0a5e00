package com.telnetec.obiwan.bluetooth;

/**
 * Publish when accessory is muted
 */
public final class AccessoryMutedEvent extends AccessoryEvent {
    AccessoryMutedEvent() { }
}
