/*
 * Checks the old launch flow's first screens: from the launch picker through Splash to Welcome on
 * a fresh install, and from Welcome to Setup and to Login. Each step reads the Intent the current
 * activity started and builds or follows the next activity from it, with delayed work run by
 * advancing the main looper.
 */
package com.telnetec.obiwan.venus;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.presenters.login.LoginActivity_;
import com.telnetec.obiwan.presenters.login.SplashActivity_;
import com.telnetec.obiwan.presenters.login.WelcomeActivity_;
import com.telnetec.obiwan.routers.setup.SetupActivity;

import org.junit.Test;

import java.util.concurrent.TimeUnit;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static com.telnetec.obiwan.host.AppRun.follow;
import static com.telnetec.obiwan.host.AppRun.launchOldFlow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void oldFlowOnAFreshInstallReachesWelcome() {
        // setup() takes the picker to resumed so its button can be clicked.
        Activity picker = Robolectric.buildActivity(LaunchPickerActivity.class).setup().get();
        picker.findViewById(R.id.launch_old).performClick();
        Intent splash = shadowOf(picker).getNextStartedActivity();
        assertEquals(SplashActivity_.class.getName(), splash.getComponent().getClassName());

        Activity splashActivity = Robolectric.buildActivity(SplashActivity_.class, splash).setup().get();
        // Splash routes 300 ms after it resumes.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // After the delay Splash has started Welcome, as on an install with no signed-in user.
        Intent welcome = shadowOf(splashActivity).getNextStartedActivity();
        assertEquals(WelcomeActivity_.class.getName(), welcome.getComponent().getClassName());
    }

    @Test
    public void welcomeShowsTheVersionAndOpensSetupAndLogin() {
        Activity welcome = launchOldFlow(WelcomeActivity_.class);
        // Welcome shows the build label in mBuild.
        assertEquals("5.3.6", ((TextView) welcome.findViewById(R.id.mBuild)).getText().toString());

        welcome.findViewById(R.id.mSetupBtn).performClick();
        // follow gives the activity the Setup button started; its toolbar proves the wizard layout
        // loaded.
        assertNotNull(follow(welcome, SetupActivity.class).findViewById(R.id.toolbar_setup));

        welcome.findViewById(R.id.mLoginBtn).performClick();
        assertNotNull(follow(welcome, LoginActivity_.class).findViewById(R.id.mEmailView));
        // Finishing is checked only after the Login button.
        assertTrue(welcome.isFinishing());
    }
}
