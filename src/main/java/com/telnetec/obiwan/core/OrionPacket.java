package com.telnetec.obiwan.core;

import java.util.Arrays;

/**
 * An OrionPacket is a packet sent OTA which contains an audio fragment. OTA it
 * has one byte prepended to it which indicates the length; that byte is here
 * contained in the full packet, and the audioBuffer consists of all bytes
 * minus that first byte. <br>
 */
public class OrionPacket {

    /**
     * When we build packets, we iterate through a list of OpusFragments. Each
     * fragment may fill a complete packet, or we might have to combine them.
     * However, if we're missing a fragment, we create a packet that indicates
     * it's missing, so that the recipient device can cope when decoding.
     */
    public final static byte[] MISSING_PACKET_INDICATOR_BYTE_ARRAY = { (byte)0xFF};

    // This buffer has the Orion header \ length details,
    // which come first.
    private byte[] fullPacket;

    /**
     * 
     * @param packetAsMessage array of bytes for sending
     * @param isMessageFromAndroid - needed to indicate
     *   whether packet contains an extra length element
     *   that is prepended.
     */

    public OrionPacket(byte[] packetAsMessage, boolean isMessageFromAndroid) {
        // The 250-byte limit applies to the input, so a packet built here is at most 251 bytes
        // long.
        if(packetAsMessage.length > 250) {
            throw new IllegalArgumentException("Attempt to create OrionPacket larger than max size; length is: " + packetAsMessage.length);
        } else if (isMessageFromAndroid && (packetAsMessage.length < 1))  {
            // Android input must already carry its length byte, so it needs at least one byte.
            throw new IllegalArgumentException("Attempt to create OrionPacket with missing 'packet length' byte; length is: " + packetAsMessage.length);
        } else {
            // We now know that we have an array long enough to contain the
            // packet-length byte, even if we're making it.

            int packetLength;
            if(isMessageFromAndroid) {
                // length byte is already present. Use it.
                packetLength = packetAsMessage.length;
            } else {
                // length byte not present. Account for the addition
                packetLength = packetAsMessage.length+1;
            }

            fullPacket = new byte[packetLength];
            if (isMessageFromAndroid) {
                // The input is copied, so later changes to the caller's array do not affect the
                // packet.
                System.arraycopy(packetAsMessage, 0, fullPacket, 0, packetAsMessage.length);
            } else {
                // A length above 127 wraps negative in a Java byte: 200 is stored as -56 and reads
                // 200 when masked with 0xFF.
                fullPacket[0] = (byte)packetAsMessage.length;
                System.arraycopy(packetAsMessage, 0, fullPacket, 1, packetAsMessage.length);
            }
        }
    }

    public byte[] getAudio() {
        byte[] audioByteArray;

        // Drops the length byte, so a one-byte packet such as the missing-packet marker yields
        // empty audio.
        int numberOfAudioBytes = fullPacket.length - 1;
        audioByteArray = new byte[numberOfAudioBytes];
        System.arraycopy(fullPacket, 1, audioByteArray, 0, numberOfAudioBytes);

        return audioByteArray;
    }

    /**
     * @return Entire packet
     */
    public byte[] getFullPacket() {
        return fullPacket;
    }


    /**
     * Equality and hash use the full packet bytes, including the length byte.
     */
    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o == null) {
            result = false;
        } else if (getClass() != o.getClass()) {
            result = false;
        } else {
            OrionPacket that = (OrionPacket) o;

            result = Arrays.equals(fullPacket, that.fullPacket);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fullPacket);
    }

    /**
     * This is a nice helper function where we want to construct a marker
     * representing a missing packet to the handset. We use our cached byte
     * array, and explicitly indicate that it comes from Android 
     * @return a new OrionPacket
     */
    public static OrionPacket newMissingPacketIndicator() {
        // The constructor copies the shared array, so the new packet does not share its storage.
        return new OrionPacket(
                MISSING_PACKET_INDICATOR_BYTE_ARRAY,
                true);
    }
}
