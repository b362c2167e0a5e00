package com.telnetec.obiwan.frameworks.util;

import com.telnetec.obiwan.core.util.HexUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 sums as lower-case hex text.
 */
public class HashUtil {

    /**
     * Hashes the UTF-8 bytes of the text. Returns null if SHA-256 is unavailable.
     */
    public static String computeSHA256Sum(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexUtils.bytesToHex(digest.digest(text.getBytes(StandardCharsets.UTF_8))).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            OBLog.e(HashUtil.class, "SHA-256 not available");
            return null;
        }
    }

    /**
     * Reads the stream to its end, closes it and compares its SHA-256 with the expected sum,
     * ignoring case. A read failure counts as a mismatch.
     */
    public static boolean isSHA256match(InputStream inputStream, String expectedSum) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return HexUtils.bytesToHex(digest.digest()).equalsIgnoreCase(expectedSum);
        } catch (NoSuchAlgorithmException | IOException e) {
            OBLog.e(HashUtil.class, "SHA-256 check failed: " + e.getMessage());
            return false;
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
    }
}
