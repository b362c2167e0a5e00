/*
 * Round-trips audio through OrionPacketFragmenter and AudioSourceDefragmenter. The fragmenter tags
 * each fragment with a position. The defragmenter keeps state between calls and rebuilds packets
 * from data keyed by a UUID ending in that position, answering null while a packet is still
 * incomplete.
 */
package com.telnetec.obiwan.bluetooth;

import com.telnetec.obiwan.core.OpusFragment;
import com.telnetec.obiwan.core.OrionPacket;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Audio to the accessory is cut into BLE fragments; audio from it is put back together. */
public class OrionPacketFragmenterTest {

    /**
     * The position becomes the UUID's last digit, so positions 0 to 9 each give a distinct,
     * well-formed UUID.
     */
    private static UUID source(int position) {
        return UUID.fromString("f2076886-d8f4-4246-8d81-c6b155e9fc8" + position);
    }

    /**
     * Deterministic bytes that differ by seed; for example, seed 2 gives 2, 9, 16 and so on.
     */
    private static byte[] frame(int length, int seed) {
        byte[] frame = new byte[length];
        for (int i = 0; i < length; i++) {
            frame[i] = (byte) (seed + i * 7);
        }
        return frame;
    }

    @Test
    public void fragmentsOfSuccessivePacketsReassembleToTheSameAudio() {
        OrionPacketFragmenter fragmenter = new OrionPacketFragmenter();
        AudioSourceDefragmenter defragmenter = new AudioSourceDefragmenter();
        for (int packet = 0; packet < 4; packet++) {
            // Lengths alternate 33, 15, 33, 15, so both the two-fragment split and the
            // single-fragment case are covered.
            byte[] audio = frame(packet % 2 == 0 ? 33 : 15, packet);
            List<OpusFragment> fragments = fragmenter.convertPacketToFragments(new OrionPacket(audio, false), null);
            assertEquals(audio.length > 20 ? 2 : 1, fragments.size());
            // Successive packets start at position 0 and position 2 in turn.
            assertEquals((packet % 2) * 2, fragments.get(0).getPosition());

            OrionPacket reassembled = null;
            for (OpusFragment fragment : fragments) {
                // Only the last fragment of a packet may complete it; every earlier one must
                // answer null.
                assertNull(reassembled);
                reassembled = defragmenter.processAudioSource(source(fragment.getPosition()), fragment.getData());
            }
            assertArrayEquals(audio, reassembled.getAudio());
        }
    }

    @Test
    public void aLostFirstHalfGivesTheMissingPacketIndicator() {
        AudioSourceDefragmenter defragmenter = new AudioSourceDefragmenter();
        OrionPacket packet = defragmenter.processAudioSource(source(1), frame(13, 1));
        assertEquals(OrionPacket.newMissingPacketIndicator(), packet);
    }

    @Test
    public void aLostSecondHalfCostsOnlyItsOwnPacket() {
        AudioSourceDefragmenter defragmenter = new AudioSourceDefragmenter();
        // A first half at position 0 is held, waiting for position 1.
        assertNull(defragmenter.processAudioSource(source(0), frame(20, 1)));
        byte[] audio = frame(33, 2);
        // A first half at position 2 arrives instead, so the held packet is given up as missing.
        assertEquals(OrionPacket.newMissingPacketIndicator(),
                defragmenter.processAudioSource(source(2), Arrays.copyOfRange(audio, 0, 20)));
        OrionPacket next = defragmenter.processAudioSource(source(3), Arrays.copyOfRange(audio, 20, 33));
        assertArrayEquals(audio, next.getAudio());
    }
}
