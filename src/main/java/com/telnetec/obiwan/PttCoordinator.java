package com.telnetec.obiwan;

import com.telnetec.obiwan.core.TelneTecEvent;

/**
 * Controls incoming audio playback and the event channel of the current PTT device. At most one
 * incoming event is handled at once.
 */
public interface PttCoordinator {

    /**
     * Start thie audio stream subscriber and ready to play the audio
     * @param event - TelneTecEvent that contains the audio stream and encryption key
     */
    void startAudioStreamSubscriber(TelneTecEvent event);

    /**
     * Stop the audio stream that is currently playing over the speaker
     */
    void stopAudioStreamSubscriber();

    /**
     * Set the active state of the event channel (Incoming messages) on the current PTT device.
     *
     * @param activate - The active state of the event channel
     */
    void setEventChannelActive(boolean activate);
}
