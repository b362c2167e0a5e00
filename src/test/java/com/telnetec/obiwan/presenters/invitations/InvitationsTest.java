/*
 * Drives the Invitations screen, opened from the drawer, against a server where another user has
 * invited Ann to groups. One test accepts one invitation, declines the other and then joins the
 * accepted group, checking the drawer badge and the server's state at each step. Another test
 * deletes the last invitation on the server and has the screen refresh until it shows that there
 * are none. Two more tests call the screen's static grouping methods directly on hand-built memos,
 * checking how several invitations to one group are merged into a single row.
 */
package com.telnetec.obiwan.presenters.invitations;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.api.GroupsListResponseBody;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.Memo;
import com.telnetec.obiwan.core.UserIdTokenResponse;
import com.telnetec.obiwan.core.UserMemos;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.presenters.contacts.OnServer;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Invitations screen, opened from the left drawer after logging in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class InvitationsTest {

    /**
     * Set by each UI test before badge and row use it; the static grouping tests leave it unset.
     */
    private MainActivity main;

    @Test
    public void invitationsAreAcceptedDeclinedAndJoinedWhileTheBadgeCounts() {
        String bob = AppRun.createAccount("Bob Stone", "secret1");
        String ann = AppRun.createAccount("Ann Lee", "secret1");
        UserIdTokenResponse annOnServer = OnServer.logIn(ann, "secret1");
        UserIdTokenResponse bobOnServer = OnServer.logIn(bob, "secret1");
        Group hikers = OnServer.inviteToNewGroup(bobOnServer, "Hikers", annOnServer.getId());
        OnServer.inviteToNewGroup(bobOnServer, "Rowers", annOnServer.getId());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        main = (MainActivity) AppRun.logIn(ann, "secret1", MainActivity.class);
        ListView drawer = main.findViewById(R.id.left_drawer);
        assertEquals("2", badge());
        // Position 3 of the drawer is the Invitations entry; the click passes no view, only the
        // position and id.
        drawer.performItemClick(null, 3, 3);
        AppRun.await(() -> row("Hikers") != null && row("Rowers") != null);
        // The main screen's notification button shows the same count as the drawer badge.
        assertEquals("2", ((Button) main.findViewById(R.id.notification_badge_button)).getText().toString());

        row("Hikers").findViewById(R.id.groupActionAccept).performClick();
        // Accepting swaps the row's actions, so the test waits until its Join button becomes
        // visible.
        AppRun.await(() -> row("Hikers").findViewById(R.id.groupActionJoin).getVisibility() == View.VISIBLE);
        assertTrue(groupNames(annOnServer).contains("Hikers"));
        // The badge drops from 2 to 1 once one invitation is answered.
        assertEquals("1", badge());

        row("Rowers").findViewById(R.id.groupActionDecline).performClick();
        // Declining the last pending invitation hides the counter, which badge reports as an empty
        // string.
        AppRun.await(() -> badge().isEmpty());
        // Zero memos on the server means that declining deleted the Rowers invitation rather than
        // only hiding it.
        assertEquals(0, OnServer.<UserMemos>call(cb -> TelneTec.getApiClient()
                .getUserMemos(annOnServer.getToken(), annOnServer.getId(), cb)).getMemos().length);
        assertTrue(!groupNames(annOnServer).contains("Rowers"));

        row("Hikers").findViewById(R.id.groupActionJoinText).performClick();
        AppRun.idle();
        // Joining stores the group's id under activeGroupId in the default preferences.
        assertEquals(hikers.getId(), PreferenceManager.getDefaultSharedPreferences(main).getString("activeGroupId", null));
        AppRun.await(() -> main.getFragmentManager().findFragmentByTag("1") != null);
    }

    @Test
    public void aRefreshAfterTheLastInvitationWasDeclinedElsewhereEmptiesTheList() {
        String bob = AppRun.createAccount("Bob Stone", "secret1");
        String ann = AppRun.createAccount("Ann Lee", "secret1");
        UserIdTokenResponse annOnServer = OnServer.logIn(ann, "secret1");
        OnServer.inviteToNewGroup(OnServer.logIn(bob, "secret1"), "Hikers", annOnServer.getId());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main = (MainActivity) AppRun.logIn(ann, "secret1", MainActivity.class);
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
        AppRun.await(() -> row("Hikers") != null);

        // Ann's only memo is the Hikers invitation; deleting it directly on the server acts as a
        // decline made on another device.
        String memoId = OnServer.<UserMemos>call(cb -> TelneTec.getApiClient()
                .getUserMemos(annOnServer.getToken(), annOnServer.getId(), cb)).getMemos()[0].getId();
        OnServer.<Response>call(cb -> TelneTec.getApiClient()
                .deleteUserMemoExecute(annOnServer.getToken(), annOnServer.getId(), memoId, cb));
        // This broadcast makes the screen reload its list, which now comes back empty from the
        // server.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("evt-group-invite-refresh"));
        AppRun.await(() -> main.findViewById(R.id.invitation_no_invites_txt).getVisibility() == View.VISIBLE);
        assertNull(row("Hikers"));
        assertEquals("", badge());
    }

    @Test
    public void aGroupInvitedToByAContactAndSomeoneElseNamesBothInvitors() {
        // The inviter who is a contact is named first, so Bob (contact, ts 2) comes before Carl
        // (ts 1). When the second invitation has no inviter name it is counted instead, giving
        // "Bob Stone and 1 others".
        assertEquals("Bob Stone and Carl Diaz", rowFor(invite(1, "Carl Diaz", false), invite(2, "Bob Stone", true)).getPayload().getInvitor().getName());
        assertEquals("Bob Stone and 1 others", rowFor(invite(1, null, false), invite(2, "Bob Stone", true)).getPayload().getInvitor().getName());
        assertEquals("Ann Lee and 1 others", rowFor(invite(1, "Ann Lee", false), invite(2, null, false)).getPayload().getInvitor().getName());
    }

    @Test
    public void aGroupWhoseEarliestInvitationHasNoInvitorIsListedAsThatInvitation() {
        // The row keeps the earliest invitation (ts 1, no inviter) as its id, even though later
        // ones name their inviters.
        Memo row = rowFor(invite(1, null, false), invite(2, "Bob Stone", false), invite(3, "Carl Diaz", false));
        // The id is "m" plus the double ts, so ts 1 gives "m1.0".
        assertEquals("m1.0", row.getId());
        assertEquals("Hikers", row.getPayload().getGroup().getName());
    }

    /** The one row that the screen condenses these invitations to the same group into. */
    private static Memo rowFor(Memo... invites) {
        List<Memo> rows = InvitationsFragment.getSortedMemoMap(InvitationsFragment.getMapMemosPerGroup(Arrays.asList(invites)));
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    /** An invitation to Hikers as the server sends it, sent at ts; without invitor when that is null. */
    private static Memo invite(double ts, String invitor, boolean contact) {
        // The JSON is built as a string; the invitor object is left out entirely when invitor is
        // null, so the parsed payload has no inviter at all.
        return TelneTec.getGson().fromJson("{\"id\":\"m" + ts + "\",\"type\":\"group_invite\",\"ts\":" + ts
                + ",\"payload\":{\"group_id\":\"g1\",\"group\":{\"id\":\"g1\",\"name\":\"Hikers\"}"
                + (invitor != null ? ",\"invitor\":{\"name\":\"" + invitor + "\",\"contact\":" + contact + "}" : "") + "}}", Memo.class);
    }

    /** The count the drawer shows beside Invitations; empty when it shows none. */
    private String badge() {
        ListView drawer = main.findViewById(R.id.left_drawer);
        // getView builds the drawer's Invitations row afresh, so the counter reflects the
        // adapter's current count; when the counter is hidden the method returns "".
        TextView counter = drawer.getAdapter().getView(3, null, drawer).findViewById(R.id.notificationsCounter);
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
    }

    private View row(String groupName) {
        // Lets 50 ms of posted UI work run before each lookup, so polling callers see the list as
        // it is updated.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        ListView list = main.findViewById(R.id.frag_invite_list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matching is by substring of the row's text, and only rows that are currently laid
            // out are searched; the method returns null when there is no list or no row matches.
            if (((TextView) row.findViewById(R.id.txtViewInvite)).getText().toString().contains(groupName)) {
                return row;
            }
        }
        return null;
    }

    private static List<String> groupNames(UserIdTokenResponse user) {
        List<String> names = new ArrayList<>();
        // Reads the user's groups from the server, not from the screen, so membership checks
        // reflect what accepting or declining actually did.
        for (Group g : OnServer.<GroupsListResponseBody>call(cb -> TelneTec.getApiClient()
                .getUserGroups(user.getToken(), user.getId(), cb)).toGroups()) {
            names.add(g.getName());
        }
        return names;
    }
}
