/*
 * Runs the "old" launcher flow with the device model set and MdmPolicyService registered. The
 * Splash screen's request to become device admin is answered by making the app an active admin and
 * resuming Splash. The test then expects the Welcome screen and the app's package as the MDM's PTT
 * package. Finally a PTT key press and release through the MDM must play the "nogo" cue first,
 * sample for sample, as read from the raw resource.
 */
package com.telnetec.obiwan.internalptt;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.telnetec.obiwan.frameworks.audio.HostAudio;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.presenters.login.SplashActivity_;
import com.telnetec.obiwan.presenters.login.WelcomeActivity_;
import com.telnetec.obiwan.venus.LaunchPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAudio.class)
public class GalmerioPhoneTest {

    @Test
    public void theAppBecomesDeviceAdminAndTakesThePttKeyFromTheMdm() throws Exception {
        // Set before any activity is built.
        ShadowBuild.setModel("E6820");
        MdmPolicyService mdm = MdmPolicyService.register();
        Activity picker = Robolectric.buildActivity(LaunchPickerActivity.class).setup().get();
        picker.findViewById(com.telnetec.obiwan.R.id.launch_old).performClick();
        Intent start = AppRun.await(() -> shadowOf(picker).getNextStartedActivity());
        // The controller is kept, not just its activity, so the test can pause and resume Splash
        // later.
        ActivityController<SplashActivity_> splash = Robolectric.buildActivity(SplashActivity_.class, start).setup();

        // Lets Splash's delayed work run, as launchOldFlow does.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Splash asks the user to make the app a device admin; the user agrees and comes back.
        Intent ask = AppRun.await(() -> shadowOf(splash.get()).getNextStartedActivity());
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        ComponentName admin = ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        Context app = RuntimeEnvironment.getApplication();
        // This plays the user agreeing: the admin named in the request becomes active.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        // Brings Splash back to the front, as returning from the system screen would.
        splash.pause().resume();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        AppRun.follow(splash.get(), WelcomeActivity_.class);
        assertEquals(app.getPackageName(), mdm.getAssignedPttPackageName(admin));

        // The MDM routes the PTT key to the app; outside a group the key gives the "no go" cue.
        HostAudio.Speaker speaker = new HostAudio.Speaker();
        mdm.pttKey(app, KeyEvent.ACTION_DOWN);
        mdm.pttKey(app, KeyEvent.ACTION_UP);
        short[] nogo = cue(R.raw.nogo__16k_16bit);
        AppRun.await(() -> speaker.samples().length >= nogo.length);
        // Only the first nogo.length samples are compared, so the cue must be the first thing
        // played and must match exactly.
        assertArrayEquals(nogo, Arrays.copyOf(speaker.samples(), nogo.length));
    }

    private static short[] cue(int id) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
            byte[] bytes = in.readAllBytes();
            // Each pair of little-endian bytes becomes one 16-bit sample. An odd trailing byte is
            // dropped by the division.
            short[] samples = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            return samples;
        }
    }
}
