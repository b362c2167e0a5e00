package com.telnetec.obiwan.bluetooth;

/**
 * Publish when accessory is un-muted
 */
public final class AccessoryUnmutedEvent extends AccessoryEvent {
    AccessoryUnmutedEvent() { }
}
