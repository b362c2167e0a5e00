/*
 * Subscribes to a packet stream on the io scheduler and decodes each packet's Opus payload into up
 * to 320 samples. The samples are appended to the output ring buffer. When the stream completes or
 * fails, the buffer is closed, so a reader draining it, such as a playback loop, sees the end of
 * data.
 */
package com.telnetec.obiwan.internalptt.audio;

import com.telnetec.obiwan.core.OrionPacket;
import com.telnetec.obiwan.core.ShortRingBuffer;
import com.telnetec.obiwan.frameworks.opus.OpusCodec;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

import timber.log.Timber;

public class OpusDecoder {
    private final OpusCodec opusCodec;

    public OpusDecoder(OpusCodec opusCodec) {
        this.opusCodec = opusCodec;
    }

    public void startDecoder(final Observable<OrionPacket> incomingDataObservable, final ShortRingBuffer outputBuffer) {
        Timber.d("Starting Opus decoder");

        Observable<OrionPacket> observable = incomingDataObservable
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io());

        observable.subscribe(
                packet -> {
                    // A new 320-sample array is allocated for each packet; result says how many of
                    // those samples are valid.
                    short[] decodedPcmData = new short[320];

                    byte[] encodedOpusData = packet.getAudio();

                    int result = opusCodec.decodeOpus(encodedOpusData, encodedOpusData.length, decodedPcmData, decodedPcmData.length);

                    // Zero or negative is treated as failure; throwing inside onNext ends the
                    // subscription through the error handler, which closes the buffer.
                    if (result <= 0) {
                        String reason = opusCodec.getErrorStringFromErrorCode(result);
                        String message = String.format(Locale.US, "Can't decode; error code: %d; error reason: %s", result, reason);
                        Timber.e(message);
                        throw new RuntimeException(message);
                    }

                    Timber.d("Writing %d decoded shorts to outputBuffer", result);

                    // If there is not enough space in outputBuffer, wait for it to free up, up to 10 times with growing delays.
                    int sleepCount = 0;
                    // Backs off for 100, 200, up to 1000 ms, at most ten times and 5500 ms in
                    // total; after that, put is called whether or not room has been made.
                    while (outputBuffer.getFreeSpace() < result && sleepCount < 10) {
                        sleepCount++;
                        long sleepDuration = sleepCount * 100;
                        Timber.w("OpusDecoder Sleeping for %d milliseconds because there is no room in outputBuffer", sleepDuration);
                        Thread.sleep(sleepCount * 100);
                    }

                    outputBuffer.put(decodedPcmData, 0, result);
                },
                error -> {
                    outputBuffer.close();
                    Timber.e(error, "Error decoding opus stream");
                },
                outputBuffer::close);


    }
}
