/*
 * Two Robolectric tests of the app's reporting. The first logs in, opens the group list from the
 * menu, and polls the local SQLite database of the Mixpanel library until an event row under the
 * queried token contains the Group List Shown event. The second makes a login fail from the
 * welcome flow, waits for a RetrofitError among the exceptions recorded by Crashlytics, then
 * checks the recorded log lines.
 */
package com.telnetec.obiwan.analytics;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.presenters.login.LoginActivity_;
import com.telnetec.obiwan.presenters.login.WelcomeActivity_;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import retrofit.RetrofitError;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndCrashReportsTest {

    @Test
    public void mixpanelQueuesTheAppsEventsUnderTheAppsToken() {
        String email = AppRun.createAccount("Ann Tracked", "secret1");
        Activity main = AppRun.logIn(email, "secret1", MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_group_list);
        // No network reaches Mixpanel here: the event waits in its queue, kept per token.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("mixpanel").getPath();
        AppRun.await(() -> {
            // Opening a missing file read-only would throw, so an absent database file counts as
            // not written yet.
            if (!new java.io.File(path).exists()) {
                return false;
            }
            // try-with-resources closes the cursor and the database on every poll. A row matches
            // if its JSON text contains the event name anywhere.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
                 Cursor events = db.rawQuery("SELECT data FROM events WHERE token = ?", new String[]{"YOUR_MIXPANEL_TOKEN"})) {
                while (events.moveToNext()) {
                    if (events.getString(0).contains("\"event\":\"Group List Shown\"")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void aLoggedErrorReachesTheCrashReportWithTheLinesBeforeIt() {
        Activity welcome = AppRun.launchOldFlow(WelcomeActivity_.class);
        welcome.findViewById(R.id.mLoginBtn).performClick();
        Activity login = AppRun.follow(welcome, LoginActivity_.class);
        ((EditText) login.findViewById(R.id.mEmailView)).setText("nobody" + System.nanoTime() + "@example.org");
        ((EditText) login.findViewById(R.id.mPasswordView)).setText("wrong1");
        login.findViewById(R.id.signInButton).performClick();

        // The refused login is logged with its error: a non-fatal after the recent log lines.
        AppRun.await(() -> Crashlytics.getInstance().core.getExceptions().stream().anyMatch(e -> e instanceof RetrofitError));
        // Read only after the wait, once the exception has been recorded.
        List<String> logs = Crashlytics.getInstance().core.getLogs();
        assertTrue(logs.contains("----- START OF MOST RECENT LOGS (ignore timestamp at start of each line) -----"));
        // Passing logs.toString() as the message prints every recorded line if the check fails.
        assertTrue(logs.toString(), logs.stream().anyMatch(l -> l.contains("E/OBAccountManager : Authentication failure")));
    }
}
