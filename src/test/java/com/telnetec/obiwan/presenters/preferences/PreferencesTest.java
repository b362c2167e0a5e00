/*
 * Tests of the settings screen and the About, help and feedback screens, all run at a fixed 360 by
 * 760 dp configuration. openSettings registers a local receiver that records location-preference
 * actions into broadcasts, logs in, and opens settings from the left drawer. click finds a
 * preference row by key and taps it, and type also fills an EditTextPreference dialog and confirms
 * it. Developer settings are reached by tapping the login icon five times, and feedback is sent
 * once from login and once from the drawer.
 */
package com.telnetec.obiwan.presenters.preferences;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.api.UserResponseBody;
import com.telnetec.obiwan.core.UserIdTokenResponse;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.util.Util;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.host.HostTelneTec;
import com.telnetec.obiwan.presenters.contacts.OnServer;
import com.telnetec.obiwan.presenters.login.LoginActivity_;
import com.telnetec.obiwan.presenters.login.WelcomeActivity_;
import com.telnetec.obiwan.presenters.main.MainActivity;
import com.telnetec.obiwan.presenters.util.OBZendeskContactActivity_;
import com.telnetec.obiwan.routers.about.AboutActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, About and Send feedback, opened from the left drawer or the Login screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class PreferencesTest {

    /**
     * Filled only by the receiver that openSettings registers, and read by polling in the location
     * test.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Test
    public void locationSharingIsSwitchedOnAndAboutAndHelpOpen() {
        String ann = AppRun.createAccount("Ann Lee", "secret1");
        // A separate server session lets the test read the saved profile without going through the
        // app.
        UserIdTokenResponse annOnServer = OnServer.logIn(ann, "secret1");
        // Fine location is granted here. The refused-permission test below does not grant it and
        // gets a permission request instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity settings = openSettings(ann);

        // A new account shares its location: switched off, then on again.
        click(settings, "obLocationPref");
        // The toggle is reported through a local broadcast, and broadcasts is polled until the
        // matching action arrives.
        AppRun.await(() -> broadcasts.contains("evt-location-preference-disable"));
        click(settings, "obLocationPref");
        AppRun.await(() -> broadcasts.contains("evt-location-preference-enable"));
        // After off then on, the server's profile must show location sharing enabled.
        assertTrue(OnServer.<UserResponseBody>call(cb -> TelneTec.getApiClient()
                .getUser(annOnServer.getToken(), annOnServer.getId(), cb)).toUser().getProfile().isLocationPreferenceEnabled());

        click(settings, "obHelpPref");
        Intent help = shadowOf(settings).getNextStartedActivity();
        // Help opens an intent whose data is exactly the uri_help resource.
        assertEquals(settings.getString(R.string.uri_help), help.getDataString());

        click(settings, "obAboutPref");
        Activity about = AppRun.follow(settings, AboutActivity_.class);
        assertEquals(Util.getAppVersionName(), ((TextView) about.findViewById(R.id.textVersion)).getText().toString());
        // Each of the three links must start an ACTION_VIEW intent; the check on "http" accepts
        // both http and https URLs.
        int[] links = {R.id.openTermsUrl, R.id.openPrivacyUrl, R.id.openThirdPartyUrl};
        for (int link : links) {
            about.findViewById(link).performClick();
            Intent opened = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertTrue(opened.getDataString().startsWith("http"));
        }
    }

    @Test
    public void aRefusedLocationPermissionLeavesAWarning() {
        Activity settings = openSettings(AppRun.createAccount("Eve Hart", "secret1"));

        // As in the test above, the first tap switches sharing off and the second switches it on,
        // which is when the permission request is expected.
        click(settings, "obLocationPref");
        click(settings, "obLocationPref");
        // The person refuses what the app asks for.
        String[] asked = shadowOf(settings).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // One PERMISSION_DENIED for each permission asked, handed back to the activity as if the
        // person had refused.
        int[] refused = new int[asked.length];
        java.util.Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // The request code is taken from the same recorded request, so the activity receives the
        // answer to its own request.
        settings.onRequestPermissionsResult(shadowOf(settings).getLastRequestedPermission().requestCode, asked, refused);
        AppRun.idle();
        // The warning is found by walking the content view tree for a TextView with exactly the
        // snackbar's text.
        assertNotNull(findText(settings.findViewById(android.R.id.content), settings.getString(R.string.snackbar_location_permission_text)));
    }

    @Test
    public void developerSettingsUnlockedOnLoginSetTheServerAndAudioDelay() {
        Activity welcome = AppRun.launchOldFlow(WelcomeActivity_.class);
        welcome.findViewById(R.id.mLoginBtn).performClick();
        Activity login = AppRun.follow(welcome, LoginActivity_.class);
        // Five taps on the login screen's app icon are expected to open PreferencesActivity with
        // the developer settings.
        for (int i = 0; i < 5; i++) {
            login.findViewById(R.id.obAppIconLogin).performClick();
        }
        Activity settings = AppRun.follow(login, PreferencesActivity.class);

        // The host server's base URL with a trailing slash is typed in, and the toast must end
        // with exactly that value.
        String server = HostTelneTec.server().getBaseUrl() + "/";
        type(settings, "obServer", server);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(server));
        type(settings, "obAudioQualityPref", "25");
        assertEquals(server, PreferenceManager.getDefaultSharedPreferences(settings).getString("obServer", null));
        // The audio delay is kept as the string "25", not as a number.
        assertEquals("25", PreferenceManager.getDefaultSharedPreferences(settings).getString("obAudioQualityPref", null));
    }

    @Test
    public void feedbackIsWrittenFromLoginAndFromTheDrawer() {
        Activity welcome = AppRun.launchOldFlow(WelcomeActivity_.class);
        welcome.findViewById(R.id.mLoginBtn).performClick();
        Activity login = AppRun.follow(welcome, LoginActivity_.class);
        login.findViewById(R.id.sendFeedback).performClick();
        sendFeedback(AppRun.follow(login, OBZendeskContactActivity_.class));

        String ann = AppRun.createAccount("Ann Lee", "secret1");
        MainActivity main = (MainActivity) AppRun.logIn(ann, "secret1", MainActivity.class);
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 4, 4);
        sendFeedback(AppRun.follow(main, OBZendeskContactActivity_.class));
    }

    private static void sendFeedback(Activity feedback) {
        ((TextView) feedback.findViewById(R.id.feedbackMessage)).setText("The map is great");
        feedback.findViewById(R.id.sendButton).performClick();
        // Sending starts a chooser that wraps the message; its EXTRA_TEXT must be exactly the
        // typed text, and the feedback screen must be finishing.
        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        Intent message = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("The map is great", message.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(feedback.isFinishing());
    }

    private Activity openSettings(String email) {
        IntentFilter toEventService = new IntentFilter("evt-location-preference-enable");
        toEventService.addAction("evt-location-preference-disable");
        // The receiver is registered before logging in, so broadcasts sent while the app starts
        // are recorded too. It listens for both location actions.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, toEventService);
        MainActivity main = (MainActivity) AppRun.logIn(email, "secret1", MainActivity.class);
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 5, 5);
        return AppRun.follow(main, PreferencesActivity.class);
    }

    /** Taps the row of the given setting in the settings list. */
    private static void click(Activity settings, String key) {
        // The first idle lets pending fragment work finish before the preference screen is read.
        AppRun.idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListView list = settings.findViewById(android.R.id.list);
        // Adapter index i maps to list position i plus the header count. For example, with one
        // header a key at index 2 is clicked at position 3, with id 2.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i + list.getHeaderViewsCount(), i);
                AppRun.idle();
                return;
            }
        }
        // Only the root adapter is searched, so a key inside a nested screen also ends up here and
        // fails the test.
        throw new AssertionError("no setting " + key);
    }

    /** Opens a text setting, types the value and taps OK. */
    private static void type(Activity settings, String key, String value) {
        click(settings, key);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) fragment.findPreference(key)).getEditText().setText(value);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    /**
     * A depth-first search in child order that returns the first TextView whose text equals the
     * given string exactly, or null when none does.
     */
    private static TextView findText(android.view.View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
