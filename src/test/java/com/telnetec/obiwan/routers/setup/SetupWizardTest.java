/*
 * Drives the old setup wizard end to end under Robolectric: each test opens SetupActivity from the
 * Welcome screen, fills the account pages by typing into their EditTexts and clicking, and then
 * checks which fragment sits in the wizard's container, what errors the fields show and where the
 * app goes next. The helpers share one path: openSetup hands back an ActivityController,
 * createAccount fills pages 1 and 2, answerContactsPermission plays the system's permission
 * dialog, and contactUids asks the server for the signed-in user's contacts. newProcess runs
 * around every test so the static wizard component in TelneTec is cleared between tests. Accounts
 * that must be new get an e-mail built from System.nanoTime, since an e-mail that already has an
 * account is refused on page 2.
 */
package com.telnetec.obiwan.routers.setup;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.api.ContactsListResponseBody;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.presenters.login.LoginActivity_;
import com.telnetec.obiwan.presenters.login.WelcomeActivity_;
import com.telnetec.obiwan.presenters.main.MainActivity;
import com.telnetec.obiwan.views.setup.UserCreateAccountPasswordFragment;
import com.telnetec.obiwan.views.setup.UserCreateAccountUserInfoFragment;
import com.telnetec.obiwan.views.setup.UserImportContactsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {

    /**
     * Each test is a new process: TelneTec keeps the setup wizard's component in a static, built
     * once per process over that process's application (its preferences included).
     */
    @Before
    @After
    public void newProcess() throws Exception {
        // The field is looked up by name, so renaming it in TelneTec makes getDeclaredField throw
        // NoSuchFieldException and every test fail before it starts.
        java.lang.reflect.Field component = TelneTec.class.getDeclaredField("setupActivityComponent");
        // Needed to write a field that is not public from outside its class.
        component.setAccessible(true);
        // The target is null because the field is static; after this the component is built afresh
        // over the current test's application.
        component.set(null, null);
    }

    /** Launcher -> Welcome -> Setup: the wizard at its first page. */
    static ActivityController<SetupActivity> openSetup() {
        Activity welcome = AppRun.launchOldFlow(WelcomeActivity_.class);
        welcome.findViewById(R.id.mSetupBtn).performClick();
        // getNextStartedActivity gives null until the click has started something, and it takes
        // the Intent off the queue, so it is read only here.
        Intent next = AppRun.await(() -> shadowOf(welcome).getNextStartedActivity());
        // Makes sure the Setup button led to SetupActivity and not to some other screen.
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        // The Intent from Welcome is passed on so the wizard sees the same extras; setup() takes
        // the activity through create, start and resume.
        return Robolectric.buildActivity(SetupActivity.class, next).setup();
    }

    /**
     * Throws ClassCastException if the id is not an EditText.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static boolean showing(SetupActivity setup, Class<?> page) {
        // isInstance is false on null, so an empty container reads as not showing the page.
        return page.isInstance(setup.getFragmentManager().findFragmentById(R.id.voyager_view_container));
    }

    /** Pages 1 and 2 of the wizard, filled and confirmed. */
    static void createAccount(SetupActivity setup, String email) {
        type(setup, R.id.text_name, "Ann Lee");
        type(setup, R.id.text_phone, "+15551234567");
        type(setup, R.id.text_email, email);
        setup.findViewById(R.id.create_acccount_button).performClick();
        // Lets the switch to page 2 run; without it the password fields may not be found yet and
        // the next cast would hit null.
        AppRun.idle();
        type(setup, R.id.text_password, "secret1");
        type(setup, R.id.text_confirm_password, "secret1");
        // Does not wait for the result; callers await the next page themselves.
        setup.findViewById(R.id.create_account_button).performClick();
    }

    @Test
    public void createAnAccountFromWelcome() {
        SetupActivity setup = openSetup().get();
        createAccount(setup, "n" + System.nanoTime() + "@example.org");
        AppRun.await(() -> showing(setup, UserImportContactsFragment.class));
        // A token held after the import page appears shows the new account was signed in.
        assertNotNull(TelneTec.getToken());
    }

    @Test
    public void importContactsMakesMatchedAccountsContacts() throws Exception {
        // The returned value is used both as the phone contact's e-mail and as the uid looked for
        // on the server, so the server's contact uids are e-mails.
        String friend = AppRun.createAccount("Bo Friend", "secret1");
        PhoneContacts.hold("Bo Friend", friend, "+15550001111");
        // Registers the fake address book under the system contacts authority, so the app's
        // contacts queries reach PhoneContacts and find Bo Friend by e-mail.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        ActivityController<SetupActivity> controller = openSetup();
        SetupActivity setup = controller.get();
        createAccount(setup, "n" + System.nanoTime() + "@example.org");
        AppRun.await(() -> showing(setup, UserImportContactsFragment.class));

        setup.findViewById(R.id.search_contacts_button).performClick();
        // the system's permission dialog opens over the page; the user allows
        answerContactsPermission(controller, PackageManager.PERMISSION_GRANTED);
        // setup is complete: Login, which signs in by itself, then the main screen
        AppRun.follow(AppRun.follow(setup, LoginActivity_.class), MainActivity.class);

        // Granting the permission ends setup with one scheduled alarm; sending its PendingIntent
        // runs the import.
        ShadowAlarmManager alarms = alarms();
        // the alarm goes off: the system sends its PendingIntent
        alarms.getNextScheduledAlarm().operation.send();
        // getNextScheduledAlarm removed the alarm it returned, so null here means exactly one
        // alarm was scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
        // contactUids is asked again until the server lists the friend's e-mail, that is until the
        // phone contact was matched to the account.
        AppRun.await(() -> contactUids().contains(friend));
    }

    /** The system's permission dialog over the page, and the user's answer to it. */
    static void answerContactsPermission(ActivityController<SetupActivity> controller, int answer) {
        SetupActivity setup = controller.get();
        // The request must have gone out as the system's permission dialog, and this read consumes
        // that started Intent.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(setup).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(setup).getLastRequestedPermission().requestedPermissions[0]);
        // The dialog covers the page, so the activity is paused while the answer comes in and
        // resumed after, in the order the platform uses.
        controller.pause();
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // Only a grant changes the application's permissions, so a later permission check
            // agrees with the answer given.
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        }
        // The requestCode is taken from the activity's own last request so it matches the request
        // the activity made.
        setup.onRequestPermissionsResult(shadowOf(setup).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{answer});
        controller.resume();
    }

    static ShadowAlarmManager alarms() {
        // Shadow of the test application's AlarmManager, used to see what setup scheduled.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void refusedContactsStayAndSetupResumesThere() {
        ActivityController<SetupActivity> controller = openSetup();
        SetupActivity setup = controller.get();
        createAccount(setup, "n" + System.nanoTime() + "@example.org");
        AppRun.await(() -> showing(setup, UserImportContactsFragment.class));
        setup.findViewById(R.id.search_contacts_button).performClick();
        answerContactsPermission(controller, PackageManager.PERMISSION_DENIED);
        AppRun.idle();
        // After a refusal the wizard stays on the import page, is not finished and schedules
        // nothing.
        assertTrue(showing(setup, UserImportContactsFragment.class));
        assertFalse(setup.isFinishing());
        assertNull(alarms().peekNextScheduledAlarm());

        // the app is started again: the unfinished setup opens at the contacts page
        controller.pause().stop().destroy();
        SetupActivity again = (SetupActivity) AppRun.launchOldFlow(SetupActivity.class);
        // Relaunching SetupActivity opens directly at the contacts page, the step left unfinished.
        AppRun.await(() -> showing(again, UserImportContactsFragment.class));
        // allowed since, in the system settings
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // No dialog is answered here: the permission is already held, and this click leads
        // straight on to Login with an alarm scheduled.
        again.findViewById(R.id.search_contacts_button).performClick();
        AppRun.follow(again, LoginActivity_.class);
        assertNotNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void anInterruptedPermissionRequestLetsTheNextOneThrough() {
        ActivityController<SetupActivity> controller = openSetup();
        SetupActivity setup = controller.get();
        createAccount(setup, "n" + System.nanoTime() + "@example.org");
        AppRun.await(() -> showing(setup, UserImportContactsFragment.class));
        setup.findViewById(R.id.search_contacts_button).performClick();
        // the system's permission dialog is interrupted: it answers with no permissions; the user taps again
        shadowOf(setup).receiveResult(shadowOf(setup).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        setup.findViewById(R.id.search_contacts_button).performClick();
        // answerContactsPermission checks that a fresh request was started, so the second tap was
        // not blocked by the first one.
        answerContactsPermission(controller, PackageManager.PERMISSION_GRANTED);
        AppRun.follow(setup, LoginActivity_.class);
    }

    static CharSequence error(Activity activity, int id) {
        // Null when the field shows no error.
        return ((EditText) activity.findViewById(id)).getError();
    }

    @Test
    public void accountPagesRefuseWhatTheChecksRefuse() {
        SetupActivity setup = openSetup().get();
        // page 1: empty name and e-mail, short phone
        type(setup, R.id.text_phone, "123");
        setup.findViewById(R.id.create_acccount_button).performClick();
        // One click reports all three fields: empty name and e-mail give error_input, a
        // three-character phone gives the length error.
        assertEquals(setup.getString(R.string.error_input), error(setup, R.id.text_name));
        assertEquals(setup.getString(R.string.error_input), error(setup, R.id.text_email));
        assertEquals(setup.getString(R.string.error_input_invalid_length), error(setup, R.id.text_phone));
        type(setup, R.id.text_name, "Ann Lee");
        type(setup, R.id.text_phone, "+15551234567");
        type(setup, R.id.text_email, "ann.example.org");
        setup.findViewById(R.id.create_acccount_button).performClick();
        // An address with no @ is refused with error_email while name and phone pass.
        assertEquals(setup.getString(R.string.error_email), error(setup, R.id.text_email));
        type(setup, R.id.text_phone, "call me maybe");
        // The e-mail belongs to an existing account, yet page 1 still accepts it; only the
        // non-numeric phone is refused.
        type(setup, R.id.text_email, AppRun.createAccount("Ann Lee", "secret1"));
        setup.findViewById(R.id.create_acccount_button).performClick();
        assertEquals(setup.getString(R.string.error_phone), error(setup, R.id.text_phone));
        AppRun.idle();
        // With the phone refused the wizard stays on page 1.
        assertTrue(showing(setup, UserCreateAccountUserInfoFragment.class));

        // page 2: too short, then not the same twice, then an e-mail that has an account (409)
        type(setup, R.id.text_phone, "+15551234567");
        // With a valid phone the same e-mail now passes page 1 and the wizard moves to the
        // password page.
        setup.findViewById(R.id.create_acccount_button).performClick();
        AppRun.idle();
        type(setup, R.id.text_password, "abc");
        type(setup, R.id.text_confirm_password, "abc");
        setup.findViewById(R.id.create_account_button).performClick();
        // "abc" is refused as a password.
        assertEquals(setup.getString(R.string.error_password), error(setup, R.id.text_password));
        type(setup, R.id.text_password, "secret1");
        type(setup, R.id.text_confirm_password, "secret2");
        setup.findViewById(R.id.create_account_button).performClick();
        // A confirmation that differs from the password is flagged on the confirmation field.
        assertEquals(setup.getString(R.string.error_password_confirm), error(setup, R.id.text_confirm_password));
        type(setup, R.id.text_confirm_password, "secret1");
        setup.findViewById(R.id.create_account_button).performClick();
        // Valid passwords send the account to the server, which refuses the existing e-mail; the
        // refusal shows as the error_login_rejected toast.
        AppRun.await(() -> setup.getString(R.string.error_login_rejected).equals(ShadowToast.getTextOfLatestToast()));
        AppRun.idle();
        // After the refusal the wizard stays on the password page.
        assertTrue(showing(setup, UserCreateAccountPasswordFragment.class));
    }

    @Test
    public void backFacebookAndSkip() {
        SetupActivity setup = openSetup().get();
        type(setup, R.id.text_name, "Ann Lee");
        type(setup, R.id.text_phone, "+15551234567");
        type(setup, R.id.text_email, "n" + System.nanoTime() + "@example.org");
        setup.findViewById(R.id.create_acccount_button).performClick();
        AppRun.idle();
        assertTrue(showing(setup, UserCreateAccountPasswordFragment.class));
        // Back on page 2 returns to page 1.
        setup.onBackPressed();
        AppRun.await(() -> showing(setup, UserCreateAccountUserInfoFragment.class));

        setup.findViewById(R.id.facebook_login).performClick();
        // The Facebook button starts the Facebook SDK's activity, checked by class name only.
        assertEquals("com.facebook.FacebookActivity", shadowOf(setup).getNextStartedActivity().getComponent().getClassName());

        setup.findViewById(R.id.skip_button).performClick();
        AppRun.follow(setup, LoginActivity_.class);
        // Skipping goes to Login and finishes the wizard.
        assertTrue(setup.isFinishing());

        SetupActivity again = openSetup().get();
        again.onBackPressed();
        // Back on the first page leaves the wizard.
        AppRun.await(() -> again.isFinishing());
    }

    /** The logged-in user's contacts on the server, by e-mail. */
    static List<String> contactUids() {
        List<String> uids = new ArrayList<>();
        // A one-element array so the anonymous callback can set it; it stays null until either
        // callback runs.
        Boolean[] done = new Boolean[1];
        // The request uses the signed-in user's token and the value of getUserId_2.
        TelneTec.getApiClient().getUserContacts(TelneTec.getToken(), TelneTec.getUserId_2(),
                new Callback<ContactsListResponseBody>() {
                    @Override
                    public void success(ContactsListResponseBody body, Response response) {
                        for (Profile p : body.toContacts()) {
                            uids.add(p.getUid());
                        }
                        done[0] = true;
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failure also sets done, so the caller is released and gets an empty
                        // list.
                        done[0] = true;
                    }
                });
        AppRun.await(() -> done[0]);
        // Holds the uids of every contact in the response, in server order.
        return uids;
    }
}
