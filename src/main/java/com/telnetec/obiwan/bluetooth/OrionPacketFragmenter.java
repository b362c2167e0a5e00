package com.telnetec.obiwan.bluetooth;

import com.telnetec.obiwan.core.OpusFragment;
import com.telnetec.obiwan.core.OrionPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * To work within BLE MTU limitations, {@link OrionPacket}s are fragmented into smaller
 * chunks allowed by OiBLE. This utility handles that fragmentation.
 */
public class OrionPacketFragmenter {
    /**
     * Alternates between 0 and 1 for successive packets that carry audio.
     */
    private int currentPacketSequence;

    public OrionPacketFragmenter() {
        resetPacketSequence();
    }

    /**
     * Returns the current value, then advances it: 0, 1, 0, 1, and so on.
     */
    private int nextPacketSequence() {
        int sequence = currentPacketSequence;
        currentPacketSequence += 1;
        currentPacketSequence = currentPacketSequence % 2;
        return sequence;
    }

    /**
     * Sequence must be reset to 0 at beginning of PTT Rx session, otherwise will never stay in sync
     * (since some number of packets might get dropped on BLE between PTT sessions).
     */
    public void resetPacketSequence() {
        currentPacketSequence = 0;
    }

    public List<OpusFragment> convertPacketToFragments(final OrionPacket packet, byte[] key) {
        // An incoming OrionPacket should be fragmented into the smallest possible optimal OiBLE packet(s)
        List<OpusFragment> fragments = new ArrayList<>(2);
        byte[] audioFrame = packet.getAudio();

        // Null or one-byte frames give an empty list and leave the sequence unchanged.
        if (audioFrame != null && audioFrame.length > 1) {
            int packetSequence = nextPacketSequence();

            // Fragment audio representation.
            int seqIndex = packetSequence * 2;
            // Sequence 0 gives fragment indices 0 and 1; sequence 1 gives indices 2 and 3.
            int noSeqIndex = seqIndex + 1;
            // The first fragment holds at most 20 bytes. A 33-byte frame splits into 20 and 13.
            int firstFragmentLength = audioFrame.length > 20 ? 20 : audioFrame.length;
            byte[] firstFragment = new byte[firstFragmentLength];
            System.arraycopy(audioFrame, 0, firstFragment, 0, firstFragmentLength);
            fragments.add(new OpusFragment(firstFragment, seqIndex, key));

            // A frame of exactly 20 bytes still gets a second fragment, of length zero.
            if (audioFrame.length >= 20) {
                byte[] secondFragment = new byte[audioFrame.length - 20];
                System.arraycopy(audioFrame, 20, secondFragment, 0, audioFrame.length - 20);
                fragments.add(new OpusFragment(secondFragment, noSeqIndex, key));
            }
        }

        return fragments;
    }

}
