/*
 * Checks that a user can invite a contact to the group that is active for them, and that the
 * invitee then has a memo on the server. The setup runs through the app's own API calls: two
 * accounts, a session for each, a group owned by Ann, and Bob saved as Ann's only contact. Ann
 * then logs in through the screens, joins the group, opens the invite screen, picks Bob and saves.
 * Finally Bob's memos are read back from the server.
 */
package com.telnetec.obiwan.presenters.groups;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.core.AddRemoveContacts;
import com.telnetec.obiwan.core.UserIdTokenResponse;
import com.telnetec.obiwan.core.UserMemos;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J12: from the active group, pick a contact and invite them; the invitee gets a memo. */
@RunWith(RobolectricTestRunner.class)
public class InviteContactsTest {

    @Test
    public void aPickedContactIsInvitedToTheActiveGroup() {
        // The OS-side grants that joining relies on are set before any screen opens.
        GroupsRun.grantJoinPermissions();
        String annEmail = AppRun.createAccount("Ann Lee", GroupsRun.PASSWORD);
        String bobEmail = AppRun.createAccount("Bob Ray", GroupsRun.PASSWORD);
        UserIdTokenResponse ann = GroupsRun.session(annEmail);
        UserIdTokenResponse bob = GroupsRun.session(bobEmail);
        GroupsRun.newGroup(ann.getToken(), "Field Team");
        // Making Bob Ann's contact on the server is what lets the invite screen list him; the
        // call's success hands back the raw Response, since this call has no body type.
        GroupsRun.<Response>call(cb -> TelneTec.getApiClient().postUserContacts(ann.getToken(), ann.getId(),
                new AddRemoveContacts(new String[]{bob.getId()}), cb));

        MainActivity main = (MainActivity) AppRun.logIn(annEmail, GroupsRun.PASSWORD, MainActivity.class);
        // groupList waits until the list holds two groups before the test joins Field Team by its
        // name.
        GroupsRun.join(main, GroupsRun.groupList(main, 2), "Field Team");
        ((android.view.View) main.findViewById(R.id.invite_image).getParent()).performClick();
        Activity invite = AppRun.follow(main, ModifyGroupActivity_.class);

        ListView contacts = invite.findViewById(R.id.contactsListView);
        // The contacts list fills after a server round trip, so the test waits; a count of one
        // means Bob, the only contact.
        AppRun.await(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1);
        // getView builds a fresh row for position 0 rather than reading a child laid out on
        // screen.
        android.view.View row = contacts.getAdapter().getView(0, null, contacts);
        assertEquals("Bob Ray", ((TextView) row.findViewById(R.id.row_contact_name)).getText().toString());
        contacts.performItemClick(row, 0, 0);
        GroupsRun.tapMenu(invite, R.id.save);
        AppRun.await(invite::isFinishing);
        // Saving must finish the invite screen with RESULT_OK, not merely close it.
        assertEquals(Activity.RESULT_OK, shadowOf(invite).getResultCode());

        UserMemos memos = GroupsRun.call(cb -> TelneTec.getApiClient().getUserMemos(bob.getToken(), bob.getId(), cb));
        // Exactly one memo means the invitation reached Bob once.
        assertEquals(1, memos.getMemos().length);
    }
}
