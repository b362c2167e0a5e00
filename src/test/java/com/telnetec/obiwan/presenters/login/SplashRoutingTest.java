/*
 * Tests of where the older launch path takes a user whose credentials are already stored. A stored
 * full login is expected to sign in again on its own and reach MainActivity. A stored user with
 * the flag set to false goes from the launch picker through the splash screen to SetupActivity
 * only, and a session token is still saved.
 */
package com.telnetec.obiwan.presenters.login;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.presenters.main.MainActivity;
import com.telnetec.obiwan.routers.setup.SetupActivity;
import com.telnetec.obiwan.venus.LaunchPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashRoutingTest {

    @Test
    public void storedUserOpensLoginWhichSignsInWithTheStoredCredentials() {
        String email = AppRun.createAccount("Cy Dee", "secret1");
        AppRun.logIn(email, "secret1", MainActivity.class);
        // The credentials stored by the logIn above are used here, so LoginActivity_ signs in
        // without any typing.
        Activity login = AppRun.launchOldFlow(LoginActivity_.class);
        assertEquals(MainActivity.class.getName(), AccountRun.nextScreen(login));
    }

    @Test
    public void storedUserWithUnfinishedSetupIsLoggedInToSetupAlone() {
        String email = AppRun.createAccount("Di Eng", "secret1");
        // The user is stored with the flag set to false. The test then expects SetupActivity
        // rather than the main screen.
        AccountRun.storeUser(email, "secret1", false);
        Activity picker = Robolectric.buildActivity(LaunchPickerActivity.class).setup().get();
        // Choosing the old launch path on the picker starts the splash screen, and follow builds
        // that screen.
        picker.findViewById(R.id.launch_old).performClick();
        Activity splash = AppRun.follow(picker, SplashActivity_.class);
        // The main looper is run 300 ms ahead, so tasks the splash screen posts within that time
        // run before its next screen is read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(SetupActivity.class.getName(), AccountRun.nextScreen(splash));
        AppRun.idle();
        // After idling, no second activity follows, so SetupActivity is the only screen started.
        // The saved token shows that a login still took place.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("obToken", null));
    }
}
