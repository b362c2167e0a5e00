package com.telnetec.obiwan.bluetooth;

/**
 * Publish when the accessory reports its battery: a percentage, or a status code (1 = low, 20%
 * left; 2 = serious, 10% left).
 */
public final class AccessoryBatteryUpdateEvent extends AccessoryEvent {

    public enum UpdateType {
        PERCENT,
        STATUS
    }

    private final UpdateType updateType;
    private final int value;

    AccessoryBatteryUpdateEvent(UpdateType updateType, int value) {
        this.updateType = updateType;
        this.value = value;
    }

    public UpdateType getUpdateType() {
        return updateType;
    }

    public int getValue() {
        return value;
    }
}
