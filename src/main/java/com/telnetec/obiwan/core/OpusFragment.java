package com.telnetec.obiwan.core;

/**
 * Contains a single fragment of Opus code, as used by both the native code
 * and the Android code.
 */
public final class OpusFragment {
    private final int position;
    private final byte[] data;
    private final byte[] streamKey;

    /**
     * The arrays are kept by reference, not copied, so later changes to them show through the
     * getters.
     */
    public OpusFragment(
            byte[] frame, int position, byte[] streamKey) {
        this.position = position;
        this.data = frame;
        this.streamKey = streamKey;
    }

    public int getPosition() {
        return position;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getStreamKey() {
        return streamKey;
    }
}
