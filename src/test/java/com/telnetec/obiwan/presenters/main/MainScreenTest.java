/*
 * Tests of the main screen's left drawer, its invitation badges and its launches from notification
 * intents. tapDrawer clicks one drawer row and idles so the resulting fragment or activity is in
 * place. The invitation test builds its data through the API with separate sessions before the
 * invitee logs in. The launch tests create a new MainActivity from an intent that carries
 * notification extras, and each notification type must show its own fragment or active group.
 */
package com.telnetec.obiwan.presenters.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.api.GroupsListResponseBody;
import com.telnetec.obiwan.core.AddRemoveContacts;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.UserIdTokenResponse;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.presenters.contacts.ContactsFragment;
import com.telnetec.obiwan.presenters.groups.GroupsFragment;
import com.telnetec.obiwan.presenters.groups.GroupsRun;
import com.telnetec.obiwan.presenters.invitations.InvitationsFragment;
import com.telnetec.obiwan.presenters.preferences.PreferencesActivity;
import com.telnetec.obiwan.presenters.profile.ProfileFragment;
import com.telnetec.obiwan.presenters.util.OBZendeskContactActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J9: the main screen's left drawer, its badges and its launches from notifications. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static void tapDrawer(MainActivity main, int position) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        // performItemClick needs a row view, so the adapter is asked to build one without a
        // recycled view. The position is passed both as the position and as the id.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        // Idling lets the fragment change or the activity start caused by the click take place
        // before the caller checks it.
        AppRun.idle();
    }

    @Test
    public void theLeftDrawerOpensEachEntry() {
        MainActivity main = GroupsRun.logInNew("Ann Lee");
        GroupsRun.shown(main, GroupsFragment.class);
        // Each pair is a drawer position and the fragment it must show. Positions 4 and 5 start
        // activities instead, so they are checked after the loop.
        Object[][] fragments = {{0, ProfileFragment.class}, {2, ContactsFragment.class},
                {3, InvitationsFragment.class}, {1, GroupsFragment.class}, {6, GroupsFragment.class}};
        for (Object[] entry : fragments) {
            tapDrawer(main, (Integer) entry[0]);
            @SuppressWarnings("unchecked")
            Class<? extends Fragment> type = (Class<? extends Fragment>) entry[1];
            GroupsRun.shown(main, type);
        }
        tapDrawer(main, 4);
        assertEquals(OBZendeskContactActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tapDrawer(main, 5);
        assertEquals(PreferencesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anInvitationShowsItsBadgesAndTheBadgeOpensInvitations() {
        String inviter = AppRun.createAccount("Ann Lee", GroupsRun.PASSWORD);
        String invitee = AppRun.createAccount("Bob Ray", GroupsRun.PASSWORD);
        // Sessions are opened straight on the server so the invitation can be posted through the
        // API without going through the UI.
        UserIdTokenResponse ann = GroupsRun.session(inviter);
        UserIdTokenResponse bob = GroupsRun.session(invitee);
        Group field = GroupsRun.newGroup(ann.getToken(), "Field Team");
        // The invitation is posted with the inviter's token and the invitee's id before the
        // invitee logs in, so it is already there when the main screen loads.
        GroupsRun.<Response>call(cb -> TelneTec.getApiClient().postInvites(ann.getToken(), field.getId(),
                new AddRemoveContacts(new String[]{bob.getId()}), cb));

        MainActivity main = (MainActivity) AppRun.logIn(invitee, GroupsRun.PASSWORD, MainActivity.class);
        GroupsRun.shown(main, GroupsFragment.class);
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Row 3 is the entry that opens InvitationsFragment in the test above, and its counter
        // must show the one pending invitation.
        TextView counter = drawer.getAdapter().getView(3, null, drawer).findViewById(R.id.notificationsCounter);
        assertEquals("1", counter.getText().toString());

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The toolbar badge appears only after the count has loaded, so it is polled until
        // findViewById returns it.
        TextView badge = AppRun.await(() -> toolbar.findViewById(R.id.notification_badge_button));
        assertEquals("1", badge.getText().toString());
        badge.performClick();
        GroupsRun.shown(main, InvitationsFragment.class);
    }

    @Test
    public void notificationLaunchesOpenTheirPlaces() {
        MainActivity first = GroupsRun.logInNew("Ann Lee");
        GroupsRun.shown(first, GroupsFragment.class);
        // The first group the server lists for the new user becomes the target of the page
        // notification.
        Group echo = GroupsRun.<GroupsListResponseBody>call(cb -> TelneTec.getApiClient().getUserGroups(TelneTec.getToken(),
                TelneTec.getUserId_2(), cb)).toGroups()[0];

        // Each launch is a new MainActivity whose notification type decides which fragment is
        // shown first.
        GroupsRun.shown(launch(new Intent().putExtra("notification_type", "group_invite")), InvitationsFragment.class);
        GroupsRun.shown(launch(new Intent().putExtra("notification_type", "contacts_created")), ContactsFragment.class);
        Activity paged = launch(new Intent().putExtra("notification_type", "page_to_group")
                .putExtra("group_page_id", echo.getId()).putExtra("group_page_name", echo.getName()));
        GroupsRun.shown(paged, GroupsFragment.class);
        // A page notification also makes the paged group the active one in preferences.
        assertEquals(echo.getId(), android.preference.PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("activeGroupId", null));
    }

    @Test
    public void aPageKeepsTheGroupAvatarItCarries() {
        GroupsRun.shown(GroupsRun.logInNew("Ann Lee"), GroupsFragment.class);
        Group echo = GroupsRun.<GroupsListResponseBody>call(cb -> TelneTec.getApiClient().getUserGroups(TelneTec.getToken(),
                TelneTec.getUserId_2(), cb)).toGroups()[0];
        String avatar = "http://127.0.0.1/avatars/echo_x60.png";
        // The avatar passed under the x60 extra is expected back under the x120 preference key.
        // Only the stored string is compared.
        launch(new Intent().putExtra("notification_type", "page_to_group").putExtra("group_page_id", echo.getId())
                .putExtra("group_page_name", echo.getName()).putExtra("gcm_notification_group_avatar_uri_x60", avatar));
        assertEquals(avatar, android.preference.PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("active_group_avatar_uri_x120", null));
    }

    /**
     * The given extras are copied into an explicit intent for MainActivity. Every launch gets the
     * same notification id, and setup runs the activity through create, start and resume.
     */
    private static Activity launch(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtras(extras).putExtra("notification_id", 7);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }
}
