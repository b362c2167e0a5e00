/*
 * Walks the new launch flow: the launch picker opens IntroActivity, whose scenes (splash, welcome,
 * login, forgot password, sign up) change inside one activity, then contacts and pairing, and back
 * to the intro on logout. Because scenes share one activity, the tests tell which scene shows by
 * which views exist. Scene changes and the splash delay are posted work, so click, back and the
 * tests advance the main looper by set times. dialogOf finds dialogs among the child fragments of
 * the fragment in fragment_container.
 */
package com.telnetec.obiwan.venus;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.venus.contacts.ContactsActivity;
import com.telnetec.obiwan.venus.intro.IntroActivity;
import com.telnetec.obiwan.venus.pairing.PairingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IntroFlowTest {

    /** Clicks a view of the current scene and lets the scene change run (150 ms later). */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
    }

    /** Back, then the next frame: a scene root takes one scene change a frame. */
    private static void back(Activity activity) {
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    private static DialogFragment dialogOf(FragmentActivity activity) {
        // Throws NullPointerException if no fragment sits in fragment_container.
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Dialogs are shown by the screen fragment, so they are looked for among its child
        // fragments, not the activity's.
        for (Fragment f : screen.getChildFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                return (DialogFragment) f;
            }
        }
        // No dialog among the child fragments.
        return null;
    }

    @Test
    public void newFlowGoesThroughTheIntroScenesToContactsAndPairing() {
        Activity picker = Robolectric.buildActivity(LaunchPickerActivity.class).setup().get();
        picker.findViewById(R.id.launch_new).performClick();
        IntroActivity intro = AppRun.follow(picker, IntroActivity.class);

        // Splash, then welcome after 2 s.
        assertNull(intro.findViewById(R.id.version));
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        // The welcome scene shows its version label.
        assertEquals("v5.0.0", ((TextView) intro.findViewById(R.id.version)).getText().toString());

        // Welcome -> login -> forgot password; Back returns to login, then to welcome.
        click(intro, R.id.button_login_signup);
        click(intro, R.id.button_forgot_password);
        // The forgot password scene replaces the login scene, so its button is gone.
        assertNull(intro.findViewById(R.id.button_forgot_password));
        back(intro);
        assertNotNull(intro.findViewById(R.id.button_forgot_password));
        back(intro);
        assertNotNull(intro.findViewById(R.id.version));
        // Back from login reaches welcome without finishing the activity.
        assertFalse(intro.isFinishing());

        // Welcome's submit is sign up, whose submit opens contacts.
        click(intro, R.id.button_submit);
        // The first submit leads from welcome to sign up, the second from sign up to contacts.
        click(intro, R.id.button_submit);
        ContactsActivity contacts = AppRun.follow(intro, ContactsActivity.class);
        // Opening contacts finishes the intro.
        assertTrue(intro.isFinishing());

        // Back asks before leaving: cancel stays.
        contacts.onBackPressed();
        // Runs the posted work so the exit dialog is added.
        ShadowLooper.idleMainLooper();
        DialogFragment exit = dialogOf(contacts);
        assertNotNull(exit);
        // Dismissing acts as cancel: the contacts screen stays.
        exit.dismiss();
        assertFalse(contacts.isFinishing());

        contacts.findViewById(R.id.button_skip).performClick();
        // Skip leads on to pairing.
        PairingActivity pairing = AppRun.follow(contacts, PairingActivity.class);

        pairing.findViewById(R.id.btn_next).performClick();
        ShadowLooper.idleMainLooper();
        // Next shows a dialog over pairing.
        assertNotNull(dialogOf(pairing));
        pairing.findViewById(R.id.btn_done).performClick();
        pairing.findViewById(R.id.tv_logout_sign).performClick();
        // Logging out returns to the intro and finishes pairing.
        AppRun.follow(pairing, IntroActivity.class);
        assertTrue(pairing.isFinishing());
    }

    @Test
    public void backOnTheWelcomeSceneLeavesTheIntro() {
        Activity picker = Robolectric.buildActivity(LaunchPickerActivity.class).setup().get();
        picker.findViewById(R.id.launch_new).performClick();
        IntroActivity intro = AppRun.follow(picker, IntroActivity.class);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        back(intro);
        // Back on welcome, with no earlier scene, finishes the intro.
        assertTrue(intro.isFinishing());
    }

    @Test
    public void logInOnTheLoginSceneOpensContacts() {
        Activity picker = Robolectric.buildActivity(LaunchPickerActivity.class).setup().get();
        picker.findViewById(R.id.launch_new).performClick();
        IntroActivity intro = AppRun.follow(picker, IntroActivity.class);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        click(intro, R.id.button_login_signup);
        // The forgot password button shows the login scene is up.
        assertNotNull(intro.findViewById(R.id.button_forgot_password));
        click(intro, R.id.button_submit);
        // Submit on the login scene opens contacts directly.
        AppRun.follow(intro, ContactsActivity.class);
    }
}
