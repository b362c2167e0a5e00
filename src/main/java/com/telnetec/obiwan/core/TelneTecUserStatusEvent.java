/*
 * Adds a muted flag, read through isMuted, that stays false because this class never assigns it.
 */
package com.telnetec.obiwan.core;

public class TelneTecUserStatusEvent extends TelneTecEvent {

    private boolean muted;

    public TelneTecUserStatusEvent() {}

    public boolean isMuted() {
        return muted;
    }
}
