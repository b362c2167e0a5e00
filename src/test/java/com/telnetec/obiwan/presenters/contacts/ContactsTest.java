/*
 * Robolectric tests that drive the Contacts screen of MainActivity as a logged-in user and compare
 * the list it shows with what the server holds. Each test logs in through AppRun and opens the
 * drawer's third entry. It then acts through toolbar menu actions, text input, touch events and a
 * local broadcast, and polls with AppRun.await until the list's adapter holds the expected names.
 * OnServer makes the changes another device would make and reads the server's own contact list
 * back. The main field holds the running test's activity, and every helper reads its views, so it
 * must be set before any of them is called.
 */
package com.telnetec.obiwan.presenters.contacts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.core.UserIdTokenResponse;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.host.HostTelneTec;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Contacts screen, opened from the left drawer after logging in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class ContactsTest {

    /**
     * Set by openContacts, or directly by a test, before addByEmail, swipeAndDelete or names look
     * up views through it.
     */
    private MainActivity main;

    @Test
    public void contactsAreAddedRefreshedDeletedAndFiltered() {
        String bob = AppRun.createAccount("Bob Stone", "secret1");
        String carl = AppRun.createAccount("Carl Young", "secret1");
        String dan = AppRun.createAccount("Dan Best", "secret1");
        String ann = AppRun.createAccount("Ann Lee", "secret1");
        // A second session for Ann, outside the app, lets the test change her contacts on the
        // server without the app's knowledge.
        UserIdTokenResponse annOnServer = OnServer.logIn(ann, "secret1");
        openContacts(ann);

        addByEmail(bob);
        // Bob is added through the app's own add flow, so no refresh is needed to see him.
        AppRun.await(() -> names().equals(Arrays.asList("Bob Stone")));

        // Carl is added on the server only, so the app still shows just Bob until something
        // reloads the list.
        OnServer.addContacts(annOnServer, OnServer.logIn(carl, "secret1").getId());
        pullDown(main.findViewById(R.id.mSwipeRefreshLayout));
        AppRun.await(() -> names().equals(Arrays.asList("Bob Stone", "Carl Young")));

        OnServer.addContacts(annOnServer, OnServer.logIn(dan, "secret1").getId());
        // The same kind of server-side change is made again, this time picked up through the
        // "evt-contact-refresh" broadcast rather than a pull.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("evt-contact-refresh"));
        AppRun.await(() -> names().equals(Arrays.asList("Bob Stone", "Carl Young", "Dan Best")));

        // Row 0 is Bob, the first of the three names just awaited.
        swipeAndDelete(0);
        AppRun.await(() -> names().equals(Arrays.asList("Carl Young", "Dan Best")));
        // The delete must reach the server too, not only the list shown.
        assertEquals(Arrays.asList("Carl Young", "Dan Best"), OnServer.contactNames(annOnServer));

        ((EditText) main.findViewById(R.id.mContactSearch)).setText("be");
        // The filter is expected to ignore case: "be" matches the "Be" of "Dan Best", and neither
        // "Bob Stone" nor "Carl Young" contains "be".
        AppRun.await(() -> names().equals(Arrays.asList("Dan Best")));
    }

    @Test
    public void anEmptyAddressIsRefusedAndAnUnknownOneIsInvitedByEmail() {
        openContacts(AppRun.createAccount("Eve Hart", "secret1"));

        // The latest dialog is kept so the test can prove the empty address opened no new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        addByEmail("");
        assertEquals(main.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());

        // nanoTime makes an address that no account in this run has, so the server cannot find it.
        String stranger = "nobody" + System.nanoTime() + "@example.org";
        addByEmail(stranger);
        // A progress dialog shows while the lookup runs; the await returns only once the latest
        // dialog is the offer itself.
        AlertDialog offer = AppRun.await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
                ? null : ShadowAlertDialog.getLatestAlertDialog());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        // Accepting the offer carries the typed address into the invite form.
        assertEquals(stranger, ((TextView) main.findViewById(R.id.mInviteFormEmail)).getText().toString());
        main.findViewById(R.id.mInviteButton).performClick();

        // Polls the server's outbox until a mail addressed to the stranger appears.
        JsonObject mail = AppRun.await(() -> HostTelneTec.server().getMails().stream()
                .filter(m -> m.get("to").getAsString().equals(stranger)).findFirst().orElse(null));
        assertEquals(main.getString(R.string.invite_message), mail.get("text").getAsString());
    }

    @Test
    public void aContactIsAddedAfterTheListFailedToLoad() {
        String bob = AppRun.createAccount("Bob Stone", "secret1");
        main = (MainActivity) AppRun.logIn(AppRun.createAccount("Ann Lee", "secret1"), "secret1", MainActivity.class);
        // Nothing fetched yet, as in a new process; the first fetch finds the server out of reach.
        ContactsFragment.loadedContacts = null;
        // With the server offline, the first fetch of the list fails.
        HostTelneTec.server().setOffline(true);
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        AppRun.idle();
        SwipeRefreshLayout refresh = main.findViewById(R.id.mSwipeRefreshLayout);
        // The spinner stopping marks the end of the failed fetch; the server comes back only after
        // that.
        AppRun.await(() -> !refresh.isRefreshing());
        HostTelneTec.server().setOffline(false);

        // The add must still show Bob even though the list it adds to never loaded.
        addByEmail(bob);
        AppRun.await(() -> names().equals(Arrays.asList("Bob Stone")));
    }

    /**
     * Logs in with the shared test password, then taps drawer entry 2, the Contacts screen, and
     * idles so its fragment is shown.
     */
    private void openContacts(String email) {
        main = (MainActivity) AppRun.logIn(email, "secret1", MainActivity.class);
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        AppRun.idle();
    }

    /** The add button of the tool bar, the address typed, then its done button. */
    private void addByEmail(String email) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The add item appears only once the Contacts screen's menu is in place, so the helper
        // waits for it.
        AppRun.await(() -> toolbar.getMenu().findItem(R.id.action_add_contact) != null);
        toolbar.getMenu().performIdentifierAction(R.id.action_add_contact, 0);
        ((EditText) main.findViewById(R.id.mSearchEmailEditText)).setText(email);
        toolbar.getMenu().performIdentifierAction(R.id.action_done_add_contact, 0);
        // Idling lets the add request and its answer be handled before the caller checks the
        // result.
        AppRun.idle();
    }

    /**
     * Sends a down event, ten moves spaced 10 ms apart along a straight line, then an up at 120
     * ms. For example, a drag from x = 350 to x = 150 puts the fifth move at x = 250. A second of
     * idling afterwards lets the views settle.
     */
    private static void drag(View view, float x, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x + (toX - x) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, toY, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * The pull on the list. Robolectric draws no frames, so the spinner animation that hands a
     * pull to the layout's refresh listener never ends: the listener is given the pull here.
     */
    static void pullDown(SwipeRefreshLayout layout) {
        try {
            // The listener is read from the layout's private field, so this works only while
            // SwipeRefreshLayout keeps that field name.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            // The spinner is shown first, as a real pull would do, so the screen's own check for
            // the end of the refresh sees it running.
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test instead of being ignored.
            throw new AssertionError(e);
        }
    }

    /** Swipes the row to the left, then taps the Delete button that opens beside it. */
    private void swipeAndDelete(int position) {
        ListView list = main.findViewById(R.id.mContactsList);
        // Letting the looper run for 100 ms lays the rows out, so getChildAt and the row's top and
        // height are real.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The position counts visible child views, which matches adapter positions only while the
        // list is scrolled to the top.
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        // The drag runs 200 px leftwards from 10 px inside the right edge, at the row's middle
        // height.
        drag(list, list.getWidth() - 10, y, list.getWidth() - 210, y);
        // The row's menu opens as a popup window, so it is found through the application's shadow
        // and not through the list.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) menu.getContentView()).getChildAt(0).performClick();
    }

    /**
     * Reads each Profile's name from the list's adapter in order, and returns an empty list while
     * no adapter is set.
     */
    private List<String> names() {
        ListView list = main.findViewById(R.id.mContactsList);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((Profile) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }
}
