package com.telnetec.obiwan.frameworks.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * PCM helpers for 16 kHz mono 16-bit audio.
 */
public class AudioUtil {

    /**
     * 100 ms of audio: 1600 samples, used both as a sample count and as an AudioTrack buffer size
     * in bytes.
     */
    public static final int TRACK_BUFFER_SIZE = 1600;

    /**
     * Two bytes per sample, in the given byte order.
     */
    public static byte[] shortToByteArray(ByteOrder byteOrder, short[] samples) {
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(byteOrder);
        buffer.asShortBuffer().put(samples);
        return buffer.array();
    }
}
