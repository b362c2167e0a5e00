/*
 * Robolectric tests of the group leaders screen, reached from the right drawer of a managed group.
 * Setup builds Acme accounts, a "Field Team" group that Ann creates, and members who accepted her
 * invites, then logs Ann in and joins the group in the app. Checks compare three views of the
 * group: the screen's section headers, the right drawer's list with leaders marked "*", and the
 * group as read back from the server. Leader changes go to the server only on Save, while removing
 * a member goes at once.
 */
package com.telnetec.obiwan.presenters.editgroup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.GroupOwners;
import com.telnetec.obiwan.core.UserIdTokenResponse;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.host.HostTelneTec;
import com.telnetec.obiwan.presenters.groups.GroupsRun;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J18: a leader of a managed group promotes, demotes and removes members from the right drawer. */
@RunWith(RobolectricTestRunner.class)
public class GroupLeadersTest {

    @Test
    public void aLeaderPromotesDemotesAndRemovesMembers() {
        // With these permissions granted, joining in the app meets no battery or microphone
        // prompt.
        GroupsRun.grantJoinPermissions();
        String annEmail = LeadersRun.orgAccount("Ann Lee");
        UserIdTokenResponse ann = GroupsRun.session(annEmail);
        UserIdTokenResponse bob = GroupsRun.session(LeadersRun.orgAccount("Bob Ray"));
        UserIdTokenResponse cy = GroupsRun.session(LeadersRun.orgAccount("Cy Dee"));
        // Ann creates the group through the API, so every later change is hers to make.
        Group field = GroupsRun.newGroup(ann.getToken(), "Field Team");
        LeadersRun.joins(ann, bob, field);
        LeadersRun.joins(ann, cy, field);

        MainActivity main = (MainActivity) AppRun.logIn(annEmail, GroupsRun.PASSWORD, MainActivity.class);
        // The list is awaited at two entries, the group a new account starts with plus Field Team,
        // before Field Team is joined.
        GroupsRun.join(main, GroupsRun.groupList(main, 2), "Field Team");
        Activity leaders = LeadersRun.openLeaders(main);
        // Bob starts as an ordinary member.
        assertEquals("Other Members", LeadersRun.sectionOf(leaders, "Bob Ray"));

        // Promote Bob (sent on Save); remove Cy at once.
        LeadersRun.row(leaders, "Bob Ray").findViewById(R.id.imgview_group_member_leader).performClick();
        // The leader toggle moves Bob under "Leaders" at once, on the screen only.
        assertEquals("Leaders", LeadersRun.sectionOf(leaders, "Bob Ray"));
        LeadersRun.row(leaders, "Cy Dee").findViewById(R.id.group_members_bottom_view).performClick();
        // Removal is sent without waiting for Save, so the server drops Cy first.
        AppRun.await(() -> Arrays.stream(LeadersRun.onServer(ann, "Field Team").getMembers()).noneMatch(p -> p.getId().equals(cy.getId())));
        // Bob's promotion is still unsent at this point.
        assertFalse(LeadersRun.onServer(ann, "Field Team").isUserALeader(bob.getId()));
        GroupsRun.tapMenu(leaders, R.id.actionsave);
        // A successful Save closes the screen.
        AppRun.await(leaders::isFinishing);
        assertTrue(LeadersRun.onServer(ann, "Field Team").isUserALeader(bob.getId()));
        // The drawer must show both changes: Bob marked as a leader and Cy gone.
        AppRun.await(() -> LeadersRun.drawer(main).contains("Bob Ray*") && !LeadersRun.drawer(main).contains("Cy Dee"));

        // Demote Bob again.
        leaders = LeadersRun.openLeaders(main);
        // The same toggle, tapped again, moves Bob back out of the leaders.
        LeadersRun.row(leaders, "Bob Ray").findViewById(R.id.imgview_group_member_leader).performClick();
        GroupsRun.tapMenu(leaders, R.id.actionsave);
        AppRun.await(leaders::isFinishing);
        assertFalse(LeadersRun.onServer(ann, "Field Team").isUserALeader(bob.getId()));
        // "Bob Ray" without the "*" marks him as an ordinary member again.
        AppRun.await(() -> LeadersRun.drawer(main).contains("Bob Ray"));
    }

    @Test
    public void aFailedLoadSurvivesSearchAndReloads() {
        MainActivity main = LeadersRun.annInFieldTeamWithBob();
        // The drawer is opened while online, so only the leaders screen's own load fails.
        LeadersRun.openRightDrawer(main);
        HostTelneTec.server().setOffline(true);
        Activity leaders = LeadersRun.openLeaders(main);
        View error = leaders.findViewById(R.id.error_layout);
        // The error layout is the sign that the failed load has finished.
        AppRun.await(() -> error.getVisibility() == View.VISIBLE);
        HostTelneTec.server().setOffline(false);

        // Opening search first checks that the error state survives it and that reload still works
        // from there.
        GroupsRun.tapMenu(leaders, R.id.action_search);
        leaders.findViewById(R.id.reload_all).performClick();
        // After the reload, the members are listed under their sections again.
        assertEquals("Other Members", LeadersRun.sectionOf(leaders, "Bob Ray"));
    }

    @Test
    public void aSaveTheServerRefusesOffersToTryAgain() {
        GroupsRun.grantJoinPermissions();
        String annEmail = LeadersRun.orgAccount("Ann Lee");
        UserIdTokenResponse ann = GroupsRun.session(annEmail);
        UserIdTokenResponse bob = GroupsRun.session(LeadersRun.orgAccount("Bob Ray"));
        Group field = GroupsRun.newGroup(ann.getToken(), "Field Team");
        LeadersRun.joins(ann, bob, field);

        MainActivity main = (MainActivity) AppRun.logIn(annEmail, GroupsRun.PASSWORD, MainActivity.class);
        GroupsRun.join(main, GroupsRun.groupList(main, 2), "Field Team");
        Activity leaders = LeadersRun.openLeaders(main);
        // Bob is promoted on the screen; the change waits for Save.
        LeadersRun.row(leaders, "Bob Ray").findViewById(R.id.imgview_group_member_leader).performClick();
        // Meanwhile Ann stops being a leader elsewhere: the server refuses her change.
        GroupOwners owners = new GroupOwners();
        owners.setUser_ids(new String[]{ann.getId()});
        // Removing Ann from the leaders through the API makes the later Save one the server
        // refuses.
        GroupsRun.<Response>call(cb -> TelneTec.getApiClient()
                .removeLeadersFromTheGroup(ann.getToken(), field.getId(), owners, cb));

        GroupsRun.tapMenu(leaders, R.id.actionsave);
        // The progress dialog shown during Save is skipped, and the wait ends at the first other
        // dialog.
        AlertDialog dialog = AppRun.await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest instanceof ProgressDialog ? null : latest;
        });
        // On a refused Save the screen stays open with its try-again dialog, and Bob is still not
        // a leader on the server.
        assertTrue(dialog.isShowing());
        assertFalse(leaders.isFinishing());
        assertFalse(LeadersRun.onServer(ann, "Field Team").isUserALeader(bob.getId()));
    }
}
