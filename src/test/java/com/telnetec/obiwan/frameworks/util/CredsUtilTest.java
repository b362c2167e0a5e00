/*
 * Checks that CredsUtil, obtained from the application context, encrypts a password into text that
 * hides it and decrypts it back unchanged.
 */
package com.telnetec.obiwan.frameworks.util;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The stored password ("obEpass") is kept encrypted and decrypted again for login. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CredsUtilTest {

    @Test
    public void passwordRoundTripsThroughEncryption() {
        CredsUtil credsUtil = CredsUtil.getInstance(RuntimeEnvironment.getApplication());
        // The non-ASCII letter checks that characters beyond ASCII survive the round trip.
        String encrypted = credsUtil.encrypt("s3cret pässword");

        // The plain text must not show through in the ciphertext.
        assertFalse(encrypted.contains("s3cret"));
        assertEquals("s3cret pässword", credsUtil.decrypt(encrypted));
    }
}
