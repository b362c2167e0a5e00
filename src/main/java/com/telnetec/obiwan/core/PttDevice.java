/*
 * Contract for a push-to-talk device: received audio comes in as a packet observable with a stream
 * key, transmit audio goes out through another, and events are observed filtered by class.
 */
package com.telnetec.obiwan.core;

import io.reactivex.Observable;

public interface PttDevice {
    void setConversationMode(ConversationMode conversationMode);

    void setReady(boolean ready);

    boolean isReady();

    void setAudioRxObservable(Observable<OrionPacket> audioRxObservable, byte[] streamKey);

    void setEventChannelActive(boolean active);

    boolean isMuted();

    <T extends PttDeviceEvent> Observable<T> observePttDeviceEvents(Class<T> c);

    Observable<OrionPacket> getAudioTxObservable();
}
