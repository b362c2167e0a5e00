package com.telnetec.obiwan.bluetooth;

/**
 * Subscribers tell events apart by subclass, since this base declares no members.
 */
public abstract class AccessoryEvent {
    // Base class for reporting that something happened in the Accessory's State Machine
}
