/*
 * Robolectric tests of the password-reset request made from the login screen. The shared ask
 * helper opens the reset dialog, types an address and confirms it. Each test then checks the
 * latest toast and the mails recorded by the in-process host server. A known address must get a
 * mail and a toast naming it, and a blank address must be refused without any mail being sent.
 */
package com.telnetec.obiwan.presenters.login;

import android.app.AlertDialog;
import android.widget.EditText;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.host.HostTelneTec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    private static void ask(LoginActivity_ login, String address) {
        login.findViewById(R.id.requestPasswordReset).performClick();
        // The dialog is read as the most recently shown one, so the click above must have opened
        // it before this line runs. Its shadow's view is cast straight to EditText, which means
        // the dialog's custom view is expected to be the field itself.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(address);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void resetIsSentAndTheResultShown() {
        String email = AppRun.createAccount("Ed Fox", "secret1");
        LoginActivity_ login = AccountRun.loginScreen();
        ask(login, email);
        String sent = login.getString(R.string.settings_forgot_password_reset_sent_in_1) + email
                + login.getString(R.string.settings_forgot_password_reset_sent_in_2);
        // The test waits instead of idling once because the toast only appears after the request
        // has gone to the host server and come back.
        AppRun.await(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(HostTelneTec.server().getMails().stream().anyMatch(m -> m.get("to").getAsString().equals(email)));
    }

    @Test
    public void emptyAddressIsRefused() {
        LoginActivity_ login = AccountRun.loginScreen();
        // The mails already held are counted first, so the last assertion checks that nothing new
        // was added rather than that the list is empty.
        int mails = HostTelneTec.server().getMails().size();
        ask(login, "  ");
        // A single idle is enough here because a blank address is expected to be refused without
        // waiting on the server.
        AppRun.idle();
        assertEquals(login.getString(R.string.settings_forgot_password_invalid_email), ShadowToast.getTextOfLatestToast());
        assertEquals(mails, HostTelneTec.server().getMails().size());
    }
}
