package com.telnetec.obiwan.bluetooth;

/**
 * Published when accessory is disconnected.
 */
public final class AccessoryDisconnectedEvent extends AccessoryEvent {
    private final String reason;

    /**
     * The reason is stored exactly as given and may be null.
     */
    AccessoryDisconnectedEvent(String reason) {
        this.reason = reason;
    }

    /**
     * Gets a reason for disconnection.
     */
    public String getReason() {
        return reason;
    }
}
