package com.telnetec.obiwan.venus;

import android.app.Activity;
import android.content.Intent;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.presenters.login.SplashActivity_;
import com.telnetec.obiwan.presenters.login.WelcomeActivity_;

import org.junit.Test;

import java.util.concurrent.TimeUnit;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void oldFlowOnAFreshInstallReachesWelcome() {
        Activity picker = Robolectric.buildActivity(LaunchPickerActivity.class).setup().get();
        picker.findViewById(R.id.launch_old).performClick();
        Intent splash = shadowOf(picker).getNextStartedActivity();
        assertEquals(SplashActivity_.class.getName(), splash.getComponent().getClassName());

        Activity splashActivity = Robolectric.buildActivity(SplashActivity_.class, splash).setup().get();
        // Splash routes 300 ms after it resumes.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Intent welcome = shadowOf(splashActivity).getNextStartedActivity();
        assertEquals(WelcomeActivity_.class.getName(), welcome.getComponent().getClassName());
    }
}
