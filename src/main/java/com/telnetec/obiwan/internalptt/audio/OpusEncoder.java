/*
 * Runs a thread that takes fixed 320-sample frames from the PCM buffer, encodes each into at most
 * 40 bytes and emits it as a packet. It uses a ReplaySubject, so subscribers that arrive after
 * encoding has begun still receive every packet from the start. The thread stops once the buffer
 * is closed and holds less than a full frame. It then logs the leftover samples as dropped and
 * completes the subject.
 */
package com.telnetec.obiwan.internalptt.audio;

import com.telnetec.obiwan.core.OrionPacket;
import com.telnetec.obiwan.core.ShortRingBuffer;
import com.telnetec.obiwan.frameworks.opus.OpusCodec;

import io.reactivex.subjects.ReplaySubject;

import java.util.Locale;

import timber.log.Timber;

public class OpusEncoder {
    private final OpusCodec opusCodec;


    public OpusEncoder(OpusCodec opusCodec) {
        this.opusCodec = opusCodec;
    }


    public ReplaySubject<OrionPacket> startEncoder(final ShortRingBuffer pcmBuffer) {
        final ReplaySubject<OrionPacket> replaySubject = ReplaySubject.create();

        final short[] tempPcmBuffer = new short[320];
        new Thread(() -> {

            // Keeps going while the buffer is open or a full frame remains; for example, if the
            // buffer is closed with 500 samples left, one more frame is encoded and 180 samples
            // are dropped.
            while (!(pcmBuffer.isClosed() && pcmBuffer.size() < 320)) {

                // With less than a frame queued, the loop goes round again at once without
                // waiting.
                if (pcmBuffer.size() >= tempPcmBuffer.length) {
                    pcmBuffer.get(tempPcmBuffer, 0, tempPcmBuffer.length);
                    OrionPacket packet = encodeToOpusPacket(tempPcmBuffer, 320, 40, opusCodec);
                    if (packet != null) {
                        replaySubject.onNext(packet);

                    }
                }
            }

            Timber.w("Encoder dropped %d samples as it is not sufficient to create new OrionPacket", pcmBuffer.size());
            replaySubject.onComplete();
        }).start();

        return replaySubject;
    }

    /**
     * Returns null when the codec reports an error, so that frame is skipped and the stream goes
     * on.
     */
    private static OrionPacket encodeToOpusPacket(short[] tempBuffer, int pcmBlockSize, int maxEncodedBlockSize, OpusCodec opusCodec) {
        byte[] encoded = new byte[maxEncodedBlockSize];

        int result = opusCodec.encodePcm(tempBuffer, pcmBlockSize, encoded, maxEncodedBlockSize);

        OrionPacket packet;
        if (result < 0) {
            String reason = opusCodec.getErrorStringFromErrorCode(result);
            String message = String.format(Locale.US, "Can't encode; error code: %d; error reason: %s", result, reason);
            Timber.e(message);
            packet = null;
        } else {

            // Shrink the packet data to the encoded size rather than the buffer size
            byte[] trimmedEncodedData = new byte[result];
            System.arraycopy(encoded, 0, trimmedEncodedData, 0, result);
            packet = new OrionPacket(trimmedEncodedData, false);
        }
        return packet;
    }
}
