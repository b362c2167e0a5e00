/*
 * Tests how a group-join link opened on the device is carried through login. The link is handed to
 * the Splash screen, and BranchLink plays the Branch service's reply to the session listener that
 * Splash queued. The test then waits until the link's id is stored in preferences, walks through
 * Welcome and Login, and checks that the group became active. A link with a different command must
 * leave nothing stored.
 */
package com.telnetec.obiwan.presenters.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.telnetec.obiwan.R;

import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void groupJoinLinkIsJoinedAtTheNextLogin() throws Exception {
        String link = AccountRun.groupJoinLinkOfAnotherUser();
        String email = AppRun.createAccount("Ivy Jo", "secret1");
        // The link is opened: the system hands it to the app's Splash screen.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link), RuntimeEnvironment.getApplication(), SplashActivity_.class);
        Activity splash = Robolectric.buildActivity(SplashActivity_.class, open).setup().get();
        // Must follow setup, because the listener that resolve calls is only queued once Splash
        // has started its Branch session.
        BranchLink.resolve(splash, link);
        // The group id is the link's last path segment; the app stores it under obDeepLinkId until
        // the next login.
        String id = Uri.parse(link).getLastPathSegment();
        AppRun.await(() -> id.equals(PreferenceManager.getDefaultSharedPreferences(splash).getString("obDeepLinkId", null)));
        // Moves the main looper's clock 300 ms so that work Splash posted can run before the test
        // follows it to Welcome.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Activity welcome = AppRun.follow(splash, WelcomeActivity_.class);
        welcome.findViewById(R.id.mLoginBtn).performClick();
        Activity login = AppRun.follow(welcome, LoginActivity_.class);
        ((EditText) login.findViewById(R.id.mEmailView)).setText(email);
        ((EditText) login.findViewById(R.id.mPasswordView)).setText("secret1");
        login.findViewById(R.id.signInButton).performClick();
        AppRun.follow(login, MainActivity.class);
        // Hikers is the group the other user made, so an active group with that name shows the
        // stored link was joined during login.
        assertEquals("Hikers", PreferenceManager.getDefaultSharedPreferences(splash).getString("activeGroupName", null));
    }

    @Test
    public void aLinkWithAnotherCommandIsIgnored() throws Exception {
        // Only the command segment changes, so the id at the end of the link is still valid.
        String link = AccountRun.groupJoinLinkOfAnotherUser().replace("/group-join/", "/group-info/");
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link), RuntimeEnvironment.getApplication(), SplashActivity_.class);
        Activity splash = Robolectric.buildActivity(SplashActivity_.class, open).setup().get();
        BranchLink.resolve(splash, link);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        AppRun.follow(splash, WelcomeActivity_.class);
        // With the wrong command, no id is stored, even after Splash has moved on to Welcome.
        assertNull(PreferenceManager.getDefaultSharedPreferences(splash).getString("obDeepLinkId", null));
    }
}
