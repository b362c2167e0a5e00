package com.telnetec.obiwan.core.util;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The accessory's stream key goes to the server as hex and comes back to bytes. */
public class HexUtilsTest {

    @Test
    public void streamKeyRoundTripsThroughHex() {
        byte[] key = {0x00, 0x7f, (byte) 0x80, (byte) 0xff, 0x1a};

        assertEquals("007F80FF1A", HexUtils.bytesToHex(key));
        assertArrayEquals(key, HexUtils.hexStringToByteArray("007f80ff1a"));
    }
}
