/*
 * Feeds raw audio-source notification bytes through the defragmenter and publishes each completed
 * or missing-packet OrionPacket to a replay subject. Calls follow a fixed cycle: initialize
 * creates the subject and resets the defragmenter. processAudioSource and getOrionPacketStream
 * work only until finish completes and drops the subject. initialize fails if the previous subject
 * was not finished.
 */
package com.telnetec.obiwan.bluetooth;

import com.telnetec.obiwan.core.OrionPacket;

import io.reactivex.Observable;
import io.reactivex.subjects.ReplaySubject;

import java.util.UUID;

import timber.log.Timber;

/**
 * A wrapper class for defragmenter. pass all the buffered data and return defragmented packets.
 */
class AudioSourceReader {
    private final AudioSourceDefragmenter audioSourceDefragmenter;
    private ReplaySubject<OrionPacket> orionPacketReplaySubject;


    AudioSourceReader(AudioSourceDefragmenter audioSourceDefragmenter) {
        this.audioSourceDefragmenter = audioSourceDefragmenter;
    }

    Observable<OrionPacket> getOrionPacketStream() {
        if (orionPacketReplaySubject == null) {
            throw new IllegalStateException(" AudioSourceReader is not initialized");
        }
        // The replay subject gives each subscriber every packet since initialize, even one that
        // subscribes late.
        return orionPacketReplaySubject.serialize();
    }

    /**
     * Process accessory notification data
     */
    void processAudioSource(UUID UUID, byte[] data) {
        if (orionPacketReplaySubject == null) {
            throw new IllegalStateException(" AudioSourceReader is not initialized");
        }

        OrionPacket orionPacket = audioSourceDefragmenter.processAudioSource(UUID, data);
        if (orionPacket != null) {
            orionPacketReplaySubject.onNext(orionPacket);
        }
    }

    void initialize() {
        // The reset happens before the guard, so a rejected second initialize still throws away
        // any partial packet.
        audioSourceDefragmenter.resetState();

        if (orionPacketReplaySubject != null) {
            throw new IllegalStateException("can not initialize() when previous subject is not " +
                    "finished.");
        }

        // New subject for OnNext
        orionPacketReplaySubject = ReplaySubject.create();
    }

    /**
     * stop the subject. will call onComplete() for the subscriber.
     */
    public void finish() {
        // Stop subject
        if (orionPacketReplaySubject != null) {
            orionPacketReplaySubject.onComplete();
            // Clearing the subject lets the next initialize succeed; until then
            // getOrionPacketStream and processAudioSource throw.
            orionPacketReplaySubject = null;
        } else {
            Timber.e("Duplicate call for finish(). This should not be called twice.");
        }
    }
}
