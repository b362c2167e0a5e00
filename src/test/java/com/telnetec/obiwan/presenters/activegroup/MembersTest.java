package com.telnetec.obiwan.presenters.activegroup;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.api.ContactsListResponseBody;
import com.telnetec.obiwan.api.UserStatusRequestBody;
import com.telnetec.obiwan.core.Location;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.core.UserStatusAndAvatar;
import com.telnetec.obiwan.databinding.UserPanelBinding;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.audio.HostAudio;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.host.HostTelneTec;
import com.telnetec.obiwan.presenters.groups.GroupsRun;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAudio.class)
public class MembersTest {

    @Test
    public void membersStatusesFillTheListAndTheMapAndTheSpeakerIsNamed() throws Exception {
        ActiveGroupRun.Crew crew = ActiveGroupRun.joinCrew();
        MainActivity main = crew.main;
        // Bob has no channel open: the statuses sent as the channel opens list him offline, with
        // his avatar in the list and no marker on the map.
        awaitPresence(main, "Bob", "offline");
        Map<String, Marker> markers = ActiveGroupRun.screen(main).getActiveGroupViewModel().getMapMarkers();
        assertNull(markers.get(crew.bob.getId()));

        // Bob's phone comes online in Vienna.
        UserStatusRequestBody status = new UserStatusRequestBody();
        status.setPresence("online");
        Location vienna = new Location();
        vienna.setLat(48.2);
        vienna.setLng(16.37);
        status.setLocation(vienna);
        GroupsRun.<Response>call(cb -> TelneTec.getApiClient().updateUserStatus(crew.bob.getToken(), crew.bob.getId(), status, cb));
        awaitPresence(main, "Bob", "online");
        Marker bob = AppRun.await(() -> markers.get(crew.bob.getId()));
        assertEquals("Bob", bob.getTitle());
        assertEquals("online", bob.getSnippet());
        assertEquals(new LatLng(48.2, 16.37), bob.getPosition());

        // Bob talks for a second: while his talk comes in, the toolbar names him.
        Thread talk = ActiveGroupRun.talkAs(crew.bob, crew.groupId, new short[50][320]);
        AppRun.await(() -> "Bob speaking".equals(String.valueOf(main.getSupportActionBar().getSubtitle())));
        talk.join();
        AppRun.await(() -> main.getSupportActionBar().getSubtitle() == null);
    }

    @Test
    public void aMembersMarkerLeavesTheMapWhenHeLosesHisLocationOrGoesOffline() {
        ActiveGroupRun.Crew crew = ActiveGroupRun.joinCrew();
        MainActivity main = crew.main;
        awaitPresence(main, "Bob", "offline");
        Map<String, Marker> markers = ActiveGroupRun.screen(main).getActiveGroupViewModel().getMapMarkers();

        // Bob's phone comes online in Vienna: his marker is shown there.
        bobReports(crew, "online", 48.2, 16.37);
        AppRun.await(() -> markers.get(crew.bob.getId()));
        // His phone loses its fix and reports 0,0: the marker goes.
        bobReports(crew, "online", 0, 0);
        AppRun.await(() -> !markers.containsKey(crew.bob.getId()));
        // Back in Vienna, then offline: the marker comes and goes again.
        bobReports(crew, "online", 48.2, 16.37);
        AppRun.await(() -> markers.get(crew.bob.getId()));
        bobReports(crew, "offline", 48.2, 16.37);
        awaitPresence(main, "Bob", "offline");
        AppRun.await(() -> !markers.containsKey(crew.bob.getId()));
    }

    @Test
    public void aMemberIsPagedAndAddedToAndRemovedFromContactsFromTheList() {
        ActiveGroupRun.Crew crew = ActiveGroupRun.joinCrew();
        MainActivity main = crew.main;
        awaitPresence(main, "Bob", "offline");
        UserPanelBinding panel = ActiveGroupRun.screen(main).userPanelImport;

        // Tapping Bob's avatar shows his panel; he is away, so he can be paged.
        tapAvatar(main, "Bob");
        AppRun.await(() -> panel.userActionRequest.getVisibility() == View.VISIBLE);
        int pushes = HostTelneTec.server().getPushes().size();
        panel.userActionRequestContainer.performClick();
        JsonObject page = AppRun.await(() -> HostTelneTec.server().getPushes().size() > pushes
                ? HostTelneTec.server().getPushes().get(pushes) : null);
        assertEquals("page_to_group", page.get("notification_type").getAsString());
        assertEquals(crew.bob.getId(), page.get("orion_id").getAsString());

        // Add him to Ann's contacts; the panel then offers to remove him.
        panel.userActionAddContainer.performClick();
        AppRun.await(() -> contacts().length == 1 && contacts()[0].getId().equals(crew.bob.getId()));
        String remove = main.getString(R.string.remove_from_contacts);
        AppRun.await(() -> remove.equals(panel.userActionContactAddText.getText().toString()));

        // Remove him again, after saying yes.
        panel.userActionAddContainer.performClick();
        AppRun.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.await(() -> contacts().length == 0);
        String add = main.getString(R.string.add_to_contacts);
        AppRun.await(() -> add.equals(panel.userActionContactAddText.getText().toString()));
    }

    /** Bob's phone sends his presence and position to the server. */
    private static void bobReports(ActiveGroupRun.Crew crew, String presence, double lat, double lng) {
        UserStatusRequestBody status = new UserStatusRequestBody();
        status.setPresence(presence);
        Location location = new Location();
        location.setLat(lat);
        location.setLng(lng);
        status.setLocation(location);
        GroupsRun.<Response>call(cb -> TelneTec.getApiClient().updateUserStatus(crew.bob.getToken(), crew.bob.getId(), status, cb));
    }

    /** Waits for the member's presence in the list and his row with his picture. */
    private static void awaitPresence(MainActivity main, String firstName, String presence) {
        AppRun.await(() -> {
            // The picture loader hands its loads over in batches, on the device's clock.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            UserStatusAndAvatar member = ActiveGroupRun.member(main, firstName);
            return member != null && presence.equals(member.getPresence()) && row(main, firstName) != null;
        });
    }

    /** The avatar list's row that shows the given name. */
    private static View row(MainActivity main, String firstName) {
        RecyclerView list = ActiveGroupRun.screen(main).userList;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.contact_name);
            if (firstName.contentEquals(name.getText())
                    && ((ImageView) list.getChildAt(i).findViewById(R.id.contact_image)).getDrawable() != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void tapAvatar(MainActivity main, String firstName) {
        row(main, firstName).performClick();
        AppRun.idle();
    }

    /** The signed-in user's contacts on the server. */
    private static Profile[] contacts() {
        return GroupsRun.<ContactsListResponseBody>call(cb -> TelneTec.getApiClient()
                .getUserContacts(TelneTec.getToken(), TelneTec.getUserId_2(), cb)).toContacts();
    }
}
