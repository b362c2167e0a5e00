package com.telnetec.obiwan.frameworks.audio.rx;

import com.telnetec.obiwan.core.ByteRingBuffer;
import com.telnetec.obiwan.core.OrionPacket;

import java.util.Arrays;

import timber.log.Timber;

/**
 * Buffers raw stream bytes, takes a 4-byte magic string off the front once, then splits what
 * follows into packets that each start with a one-byte payload length.
 */
public class OrionPacketCreator {

    private static final byte[] ENCRYPTED_MAGIC_STRING = new byte[] {'V', 'e', '1', '0'};
    static final byte[] UNENCRYPTED_MAGIC_STRING = new byte[] {'V', 'o', '1', '0'};

    /**
     * Stays null until four bytes have been consumed. After that the value is fixed for the life
     * of this creator, so any later magic string bytes are read as packet data.
     */
    private MagicStringType observedMagicStringType = null;
    private ByteRingBuffer buffer;

    public enum MagicStringType {
        INVALID, NOT_ENOUGH_DATA, UNENCRYPTED, ENCRYPTED
    }

    public OrionPacketCreator() {
        // Ring buffer capacity in bytes.
        buffer = new ByteRingBuffer(480000);
    }

    public void add(byte[] bytes, int posBytes, int length) {
        buffer.put(bytes, posBytes, length);
    }


    /**
     * While fewer than 4 bytes are buffered this returns NOT_ENOUGH_DATA and consumes nothing.
     * Once decided, the result, INVALID included, is cached and the buffer is not touched again.
     */
    public MagicStringType verifyAndRemoveMagicString() {

        if (observedMagicStringType != null) {
            return observedMagicStringType;
        }

        if (buffer.getLength() < 4) {
            return MagicStringType.NOT_ENOUGH_DATA;
        }

        byte[] tempMagicStringBuffer = new byte[4];

        // NB: we do not use the peek() method on the ring buffer since we know that
        // we want to remove the magic string regardless of what it was.
        buffer.get(tempMagicStringBuffer, 0, 4);

        if (Arrays.equals(UNENCRYPTED_MAGIC_STRING, tempMagicStringBuffer)) {
            Timber.d("Detected unencrypted magic string");
            observedMagicStringType = MagicStringType.UNENCRYPTED;
        } else if (Arrays.equals(ENCRYPTED_MAGIC_STRING, tempMagicStringBuffer)) {
            Timber.d("Detected encrypted magic string");
            observedMagicStringType = MagicStringType.ENCRYPTED;
        } else {
            Timber.w("Found invalid magic string: {%s}", new String(tempMagicStringBuffer));
            observedMagicStringType = MagicStringType.INVALID;
        }

        return observedMagicStringType;
    }


    /**
     * Returns null when the buffer is empty or holds only part of a packet. A partial packet stays
     * buffered so a later call can finish it once more bytes are added.
     */
    public OrionPacket getNextPacket() {

        if ( (observedMagicStringType != MagicStringType.UNENCRYPTED) &&
             (observedMagicStringType != MagicStringType.ENCRYPTED)) {
            throw new IllegalStateException("Can not get next packet unless magic string is verified and valid");
        }

        OrionPacket resultPacket = null;

        byte[] tempPacketBuffer = new byte[1];

        if (buffer.getLength() > 0) {
            // Peek the first byte without removing it from the buffer.
            buffer.peek(tempPacketBuffer, 0, 1);

            // The missing-packet indicator is checked before the byte is read as a length, so that
            // value is never treated as a payload length.
            if (Arrays.equals(tempPacketBuffer, OrionPacket.MISSING_PACKET_INDICATOR_BYTE_ARRAY)) {

                // This is a missing packet indicator. Remove it from the input buffer and
                // create the special packet that represents it.
                byte[] tossTempBuffer = new byte[1];
                buffer.get(tossTempBuffer, 0, 1);
                resultPacket = OrionPacket.newMissingPacketIndicator();

            } else {

                // The first byte is the payload length. We need to read the appropriate
                // number of payload bytes plus the 1 byte payload length.

                int payloadLength = ((int)tempPacketBuffer[0]) & 0xFF;

                // For example, a length byte of 0x0A gives 10 payload bytes plus the length byte,
                // 11 bytes in all. The largest packet is 255 + 1 = 256 bytes.
                int totalPacketLength = payloadLength + 1;

                if (buffer.getLength() >= totalPacketLength) {

                    byte[] tempOrionPacketBuffer = new byte[totalPacketLength];
                    buffer.get(tempOrionPacketBuffer, 0, tempOrionPacketBuffer.length);
                    resultPacket = new OrionPacket(tempOrionPacketBuffer, true);
                }
            }
        }

        return resultPacket;
    }


    /**
     * Returns the shared static array itself, so writing to it changes what
     * verifyAndRemoveMagicString compares against.
     */
    public static byte[] getMagicString(boolean isEncrypted) {
        if (isEncrypted) {
            return ENCRYPTED_MAGIC_STRING;
        } else {
            return UNENCRYPTED_MAGIC_STRING;
        }
    }
}
