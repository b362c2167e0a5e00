/*
 * Tests of how a signed-in session is kept against the host server: an expired token is renewed
 * and the call retried, a deactivated account is sent back to login with an alert, and a stored
 * user is logged in when the process starts without a screen. getUser makes a real request through
 * the app's REST client. It puts the success body or the error into the shared result slot, and
 * AppRun.await polls that slot until it is non-null.
 */
package com.telnetec.obiwan.presenters.login;

import android.app.AlertDialog;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.api.UserResponseBody;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.host.HostTelneTec;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StayLoggedInTest {

    /**
     * A one-element array lets the anonymous callback write a value the caller can read. It is
     * static and shared, so only one getUser request can be in flight at a time.
     */
    private static final Object[] result = new Object[1];

    /** The app's REST client asks for the signed-in user with the token it holds. */
    private static Object getUser() {
        // The slot is cleared first so that the outcome of an earlier call is not taken as this
        // call's answer.
        result[0] = null;
        TelneTec.getApiClient().getUser(TelneTec.getToken(), TelneTec.getUserId_2(), new Callback<UserResponseBody>() {
            @Override
            public void success(UserResponseBody body, Response response) {
                result[0] = body;
            }

            @Override
            public void failure(RetrofitError error) {
                result[0] = error;
            }
        });
        // Returns the UserResponseBody on success or the RetrofitError on failure, whichever
        // callback writes first.
        return AppRun.await(() -> result[0]);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void expiredSessionIsRenewedAndTheCallRetried() {
        String email = AppRun.createAccount("Fay Gu", "secret1");
        AppRun.logIn(email, "secret1", MainActivity.class);
        String old = TelneTec.getToken();
        // Expiring the sessions on the server makes the token the app holds invalid, so the next
        // request has to renew it.
        HostTelneTec.server().expireSessions(email);
        // The call still succeeds and the token afterwards is different, which shows the client
        // renewed the session and retried the same request.
        assertTrue(getUser() instanceof UserResponseBody);
        assertNotEquals(old, TelneTec.getToken());
    }

    @Test
    public void deactivatedAccountIsLoggedOutToLoginWithTheAlert() {
        String email = AppRun.createAccount("Gil Ho", "secret1");
        AppRun.logIn(email, "secret1", MainActivity.class);
        HostTelneTec.server().deactivate(email);
        getUser();
        // Each poll takes one intent off the application's started list. It returns an intent only
        // when it targets LoginActivity_; an empty list or any other screen gives null, so polling
        // continues and earlier starts are discarded.
        Intent next = AppRun.await(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return i == null || i.getComponent().getClassName().equals(LoginActivity_.class.getName()) ? i : null;
        });
        // The captured intent is used to build the login screen, because the shadow only records
        // starts and does not create activities. The alert is expected to come from this intent.
        Robolectric.buildActivity(LoginActivity_.class, next).setup();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_deactivate_account_alert),
                shadowOf(alert).getTitle().toString());
        // After the forced logout, the encrypted password is no longer in preferences.
        assertNull(prefs().getString("obEpass", null));
    }

    @Test
    public void processStartedWithoutAScreenLogsTheStoredUserIn() {
        String email = AppRun.createAccount("Hal Ito", "secret1");
        // The user is stored with the flag set to true, and no activity is created in this test.
        AccountRun.storeUser(email, "secret1", true);
        // Android creates the process's content providers as it starts it: the lifecycle
        // library's one starts the process lifecycle, which the app listens to.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.telnetec.obiwan.lifecycle-trojan");
        // Two seconds of main-looper time let the lifecycle callbacks run. The await then polls
        // until the login has written a token.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppRun.await(() -> prefs().getString("obToken", null));
    }
}
