/*
 * Tests of signing in with an email and a password. A successful login goes to MainActivity and
 * writes the session token, the email, a memo-count key and the encrypted password into the
 * default shared preferences. Empty fields or a wrong password must set errors on the fields and
 * start no activity. Accounts are created on the host server through AppRun, and the login screens
 * come from AccountRun.
 */
package com.telnetec.obiwan.presenters.login;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.util.CredsUtil;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logInWithEmailAndPasswordOpensTheMainScreen() {
        String email = AppRun.createAccount("Ann Lee", "secret1");
        AppRun.logIn(email, "secret1", MainActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The stored token must equal the one the app holds in memory, so both copies come from
        // the same login.
        assertEquals(TelneTec.getToken(), prefs.getString("obToken", null));
        assertEquals(email, prefs.getString("obEmail", null));
        assertTrue(prefs.contains("obUserMemoCount"));
        // The password is kept only encrypted.
        String stored = prefs.getString("obEpass", null);
        assertNotEquals("secret1", stored);
        // Decrypting with CredsUtil on the same application context must give back the typed
        // password, so the stored value can be reversed with that instance's key.
        assertEquals("secret1", CredsUtil.getInstance(RuntimeEnvironment.getApplication()).decrypt(stored));
    }

    @Test
    public void emptyFieldsAreMarkedAndNothingIsSent() {
        LoginActivity_ login = AccountRun.loginScreen();
        login.findViewById(R.id.signInButton).performClick();
        AppRun.idle();
        // One click sets an error on both fields, so validation goes through every field before it
        // stops.
        assertNotNull(login.mEmailView.getError());
        assertNotNull(login.mPasswordView.getError());
        // No next started activity means the login screen stayed in front.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordMarksBothFields() {
        String email = AppRun.createAccount("Bo Chan", "secret1");
        LoginActivity_ login = AccountRun.loginScreen();
        ((EditText) login.findViewById(R.id.mEmailView)).setText(email);
        ((EditText) login.findViewById(R.id.mPasswordView)).setText("wrong1");
        login.findViewById(R.id.signInButton).performClick();
        // The test waits on the password error because the server's rejection arrives
        // asynchronously. The email error is read only after that.
        AppRun.await(() -> login.mPasswordView.getError() != null);
        // A wrong password also puts the invalid-email message on the email field, so both fields
        // end up marked.
        assertEquals(login.getString(R.string.error_invalid_email), login.mEmailView.getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
