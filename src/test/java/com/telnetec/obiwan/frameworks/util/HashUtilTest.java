/*
 * Checks HashUtil's SHA-256 of a string, and its matching of a stream's digest against an expected
 * hex sum.
 */
package com.telnetec.obiwan.frameworks.util;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A downloaded firmware file is installed only when its SHA-256 matches the server's sum. */
public class HashUtilTest {

    /**
     * The standard SHA-256 test vector for the text abc.
     */
    private static final String ABC_SHA256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    @Test
    public void computesTheSha256OfText() {
        assertEquals(ABC_SHA256, HashUtil.computeSHA256Sum("abc"));
    }

    @Test
    public void firmwareStreamMatchesOnlyItsOwnSum() {
        byte[] firmware = "abc".getBytes(StandardCharsets.UTF_8);

        // An upper-case sum still matches, so the comparison ignores case.
        assertTrue(HashUtil.isSHA256match(new ByteArrayInputStream(firmware), ABC_SHA256.toUpperCase()));
        // Changing some digits of the sum must fail the match.
        assertFalse(HashUtil.isSHA256match(new ByteArrayInputStream(firmware), ABC_SHA256.replace('b', 'c')));
    }
}
