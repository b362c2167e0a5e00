/*
 * Device event carrying a transmission's stream key, fixed at construction.
 */
package com.telnetec.obiwan.core;

public final class TxStartEvent extends PttDeviceEvent {

    private final String streamKey;

    public TxStartEvent(String streamKey) {
        this.streamKey = streamKey;
    }

    public String getStreamKey() {
        return streamKey;
    }
}
