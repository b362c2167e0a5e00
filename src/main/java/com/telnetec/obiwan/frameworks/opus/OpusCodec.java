package com.telnetec.obiwan.frameworks.opus;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * Opus encoder and decoder pair for one audio stream, handed on to the system's libopus. The app
 * uses 16 kHz mono in 20 ms frames (320 samples). Both halves live until destroy().
 */
public class OpusCodec {

    /**
     * libopus's OPUS_APPLICATION_VOIP: tuned for speech.
     */
    private static final int OPUS_APPLICATION_VOIP = 2048;

    public enum Channels {
        MONO(1);

        private final int count;

        Channels(int count) {
            this.count = count;
        }
    }

    /**
     * The few libopus calls used here, mapped by JNA.
     */
    private interface LibOpus extends Library {
        LibOpus INSTANCE = Native.load("libopus.so.0", LibOpus.class);

        Pointer opus_encoder_create(int sampleRate, int channels, int application, IntByReference error);

        int opus_encode(Pointer encoder, short[] pcm, int frameSize, byte[] data, int maxDataBytes);

        void opus_encoder_destroy(Pointer encoder);

        Pointer opus_decoder_create(int sampleRate, int channels, IntByReference error);

        int opus_decode(Pointer decoder, byte[] data, int len, short[] pcm, int frameSize, int decodeFec);

        void opus_decoder_destroy(Pointer decoder);

        String opus_strerror(int error);
    }

    private Pointer encoder;
    private Pointer decoder;

    /**
     * Throws IllegalStateException when libopus refuses the rate or channel count.
     */
    public OpusCodec(int sampleRate, Channels channels) {
        IntByReference error = new IntByReference();
        encoder = LibOpus.INSTANCE.opus_encoder_create(sampleRate, channels.count, OPUS_APPLICATION_VOIP, error);
        if (error.getValue() != 0) {
            throw new IllegalStateException("Opus encoder: " + getErrorStringFromErrorCode(error.getValue()));
        }
        decoder = LibOpus.INSTANCE.opus_decoder_create(sampleRate, channels.count, error);
        if (error.getValue() != 0) {
            LibOpus.INSTANCE.opus_encoder_destroy(encoder);
            throw new IllegalStateException("Opus decoder: " + getErrorStringFromErrorCode(error.getValue()));
        }
    }

    /**
     * Encodes one frame of frameSize samples into at most maxEncodedBytes bytes of encoded.
     * Returns the packet length, or a negative libopus error code.
     */
    public synchronized int encodePcm(short[] pcm, int frameSize, byte[] encoded, int maxEncodedBytes) {
        return LibOpus.INSTANCE.opus_encode(encoder, pcm, frameSize, encoded, maxEncodedBytes);
    }

    /**
     * Decodes one packet of length bytes into pcm, which has room for maxFrameSize samples.
     * Returns the number of samples decoded, or a negative libopus error code.
     */
    public synchronized int decodeOpus(byte[] encoded, int length, short[] pcm, int maxFrameSize) {
        return LibOpus.INSTANCE.opus_decode(decoder, encoded, length, pcm, maxFrameSize, 0);
    }

    public String getErrorStringFromErrorCode(int errorCode) {
        return LibOpus.INSTANCE.opus_strerror(errorCode);
    }

    /**
     * Frees both halves; the codec must not be used afterwards. A second call does nothing.
     */
    public synchronized void destroy() {
        if (encoder != null) {
            LibOpus.INSTANCE.opus_encoder_destroy(encoder);
            encoder = null;
        }
        if (decoder != null) {
            LibOpus.INSTANCE.opus_decoder_destroy(decoder);
            decoder = null;
        }
    }
}
