package com.telnetec.obiwan.bluetooth;

import com.telnetec.obiwan.core.OrionPacket;

import java.util.UUID;

/**
 * This class reassembles audio from the Accessory.
 *
 */
class AudioSourceDefragmenter {
    /**
     * The order here sets the index 0 to 3. index / 2 is the packet sequence, and index % 2 is the
     * half: 0 for the first 20 bytes, 1 for the rest. For example, source 4 is index 3, which is
     * sequence 1, second half.
     */
    private static final UUID AUDIO_SOURCE_1 = UUID.fromString("f2076886-d8f4-4246-8d81-c6b155e9fc80");
    private static final UUID AUDIO_SOURCE_2 = UUID.fromString("f2076886-d8f4-4246-8d81-c6b155e9fc81");
    private static final UUID AUDIO_SOURCE_3 = UUID.fromString("f2076886-d8f4-4246-8d81-c6b155e9fc82");
    private static final UUID AUDIO_SOURCE_4 = UUID.fromString("f2076886-d8f4-4246-8d81-c6b155e9fc83");

    /**
     * A packet spans at most two chunks of 20 bytes each.
     */
    private static final int MAX_PACKET_SIZE = 40; // bytes
    private static final int CHUNK_SIZE = 20; // bytes

    private byte[] currentPacket = new byte[MAX_PACKET_SIZE];
    private int currentPacketLength = 0;
    /**
     * -1 means no sequence has been stored since the last reset.
     */
    private int currentSequence = -1;

    void resetState() {
        currentPacketLength = 0;
        currentSequence = -1;
    }

    /**
     * Takes data from a particular GATT Characteristic, handles defragmentation, and returns an
     * OrionPacket.
     *
     * @param UUID Characteristic UUID
     * @param value Binary data
     * @return A completed OrionPacket if we have received all the necessary Characteristic data for
     * a particular channel.
     * Or, if a packet was lost, a missing packet indicator. Null otherwise.
     */
    OrionPacket processAudioSource(UUID UUID, byte[] value) {
        OrionPacket orionPacket = null;

        UUID[] taskList = {AUDIO_SOURCE_1, AUDIO_SOURCE_2, AUDIO_SOURCE_3, AUDIO_SOURCE_4};
        int index;
        for (index = 0; index < taskList.length; index++) {
            if (taskList[index].equals(UUID)) { break; }
        }
        if (index == taskList.length) {
            // An unknown UUID throws instead of being ignored.
            throw new IllegalArgumentException("Invalid UUID: " + UUID.toString());
        }
        int thisSequence = index / 2;
        int thisMSB = index % 2;

        // Appends only when a full 20-byte first half of the same sequence is buffered and the
        // total stays within 40 bytes. For example, 20 + 15 = 35 bytes is appended.
        if ((currentPacketLength > 0 && currentSequence == thisSequence && currentPacketLength == thisMSB * CHUNK_SIZE)
                && currentPacketLength + value.length <= MAX_PACKET_SIZE ) {
            // A.  We're currently reading a packet channel, and not handling a new packet. And we know we can fit this BLE.

            // Copy bytes from the Characteristic to currentPacket
            int currentEndPos = currentPacketLength;
            currentPacketLength += value.length;
            System.arraycopy(value, 0, currentPacket, currentEndPos, value.length);

        } else if (thisMSB != 0 || value.length > MAX_PACKET_SIZE) {
            // B. If we started handling a new packet, and didn't expect it, discard current packet as a lost packet.

            // Reset packet
            currentPacketLength = 0;
            return OrionPacket.newMissingPacketIndicator();
        } else if (currentPacketLength > 0) {
            // C. If we already started handling a packet and encounter a new packet, discard current packet as lost.

            //  Replace the buffered packet with the new packet's data
            System.arraycopy(value, 0, currentPacket, 0, value.length);
            currentPacketLength = value.length;
            currentSequence = thisSequence;
            return OrionPacket.newMissingPacketIndicator();
        } else {
            // D. If we started handling a new packet, and expected it, store its data in currentPacket.

            System.arraycopy(value, 0, currentPacket, 0, value.length);
            currentPacketLength = value.length;
            currentSequence = thisSequence;
        }

        // The packet completes when the second half arrives or when a first half is shorter than
        // 20 bytes. For example, 15 bytes on source 1 completes at once, while 20 bytes waits for
        // source 2. An empty first chunk stores nothing and returns null.
        if ((currentPacketLength > 0) && (thisMSB == 1 || value.length < CHUNK_SIZE)) {
            // If the current Characteristic contained the rest of the packet

            // Collect data in a new array
            byte[] orionPacketBytes = new byte[currentPacketLength];
            System.arraycopy(currentPacket, 0, orionPacketBytes, 0, currentPacketLength);
            // Reset packet buffer for next packet
            currentPacketLength = 0;

            // Create a new Orion Packet
            orionPacket = new OrionPacket(orionPacketBytes, false);
        }

        return orionPacket;
    }
}
