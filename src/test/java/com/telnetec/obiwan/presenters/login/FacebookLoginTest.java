/*
 * Tests the Facebook sign-in path of the Login screen without the real SDK activity.
 * signInWithFacebook taps the button, checks that the SDK's activity was requested, then makes a
 * token current and calls the app's registered callback, as LoginManager does on return. One test
 * expects the server to accept the token and the main screen to open; the other takes the server
 * offline and expects the form back with no screen started.
 */
package com.telnetec.obiwan.presenters.login;

import android.view.View;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.host.HostTelneTec;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    @After
    public void forgetToken() {
        // The current access token is static SDK state, so clearing it keeps one test's token out
        // of the next.
        AccessToken.setCurrentAccessToken(null);
    }

    /** The Login screen after the user taps Facebook and the SDK's login activity returns a token. */
    private static LoginActivity_ signInWithFacebook() {
        LoginActivity_ login = AccountRun.loginScreen();
        login.findViewById(com.telnetec.obiwan.R.id.mFacebookLoginButton).performClick();
        assertEquals("com.facebook.FacebookActivity", AccountRun.nextScreen(login));
        // The SDK's login activity returns: LoginManager makes the token current and calls the
        // callback the app registered with its CallbackManager.
        List<String> granted = Arrays.asList("email", "public_profile", "user_friends");
        // nanoTime makes each token string unique, and the expiry is set one hour ahead (3600000
        // ms), so the token counts as valid.
        AccessToken token = new AccessToken("fb" + System.nanoTime(), FacebookSdk.getApplicationId(), "10001",
                granted, Collections.emptyList(), AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600000), new Date());
        AccessToken.setCurrentAccessToken(token);
        // Calls the app's callback directly with the same token and permissions, standing in for
        // the SDK's return path.
        login.mFacebookCallback.onSuccess(new LoginResult(token, new HashSet<>(granted), new HashSet<>()));
        return login;
    }

    @Test
    public void facebookTokenIsSentAndTheMainScreenOpens() {
        LoginActivity_ login = signInWithFacebook();
        assertEquals(MainActivity.class.getName(), AccountRun.nextScreen(login));
        // A token is set on the app side only after the server has accepted the Facebook sign-in.
        assertNotNull(TelneTec.getToken());
    }

    @Test
    public void aFacebookSignInTheServerDoesNotAnswerGivesTheFormBack() {
        // The finally block brings the server back online so later tests are unaffected even if an
        // assertion fails.
        HostTelneTec.server().setOffline(true);
        try {
            LoginActivity_ login = signInWithFacebook();
            // The status view going GONE means the progress view was swapped back for the form.
            AppRun.await(() -> login.mLoginStatusView.getVisibility() == View.GONE);
            assertNull(shadowOf(login).getNextStartedActivity());
        } finally {
            HostTelneTec.server().setOffline(false);
        }
    }
}
