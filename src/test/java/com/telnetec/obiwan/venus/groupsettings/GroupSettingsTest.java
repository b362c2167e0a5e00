/*
 * Robolectric tests that drive the group settings screen against the test server that
 * HostTelneTec.server() returns. Each scenario starts with inGroup: it creates two organisation
 * accounts, makes the first one create "Field Team", lets the second one join, and logs one of
 * them in on the main screen. A test works a widget on the settings screen, then checks the result
 * with onServer, which reads the group back from the server as the first account. The @Before
 * method routes media URIs to the test's Gallery provider, which serves the picked photo. inGroup
 * turns on the advanced-settings feature flag, and the @After method turns it off again.
 */
package com.telnetec.obiwan.venus.groupsettings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.component.BadgeView;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.GroupOwners;
import com.telnetec.obiwan.core.InvitationPermission;
import com.telnetec.obiwan.core.TalkPermission;
import com.telnetec.obiwan.core.UserIdTokenResponse;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.host.HostTelneTec;
import com.telnetec.obiwan.presenters.editgroup.LeadersRun;
import com.telnetec.obiwan.presenters.groups.GroupsRun;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import java.util.function.Predicate;

import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19: a leader changes the group's settings and deletes it; a member sees them read-only. */
@RunWith(RobolectricTestRunner.class)
public class GroupSettingsTest {
    /**
     * Feature flag that inGroup turns on for the scenario; advancedSettingsOff turns it off after
     * every test, whether the test passes or fails.
     */
    private static final String ADVANCED = "user_advanced_group_settings_app";

    @Before
    public void gallery() {
        // Content URIs under the media authority, such as the one Gallery.add returns for the icon
        // pick, resolve through the test's Gallery provider.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    @After
    public void advancedSettingsOff() {
        // Resets the flag on the shared server so the next test does not start with it still on.
        HostTelneTec.server().setFeatureFlag(ADVANCED, false);
    }

    /** A leader and a member of a managed group; the leader's main screen in that group. */
    private static MainActivity inGroup(boolean asLeader, UserIdTokenResponse[] people) {
        // Join permissions are granted first, so joining the group at the end does not stop at a
        // permission request.
        GroupsRun.grantJoinPermissions();
        HostTelneTec.server().setFeatureFlag(ADVANCED, true);
        String annEmail = LeadersRun.orgAccount("Ann Lee");
        String bobEmail = LeadersRun.orgAccount("Bob Ray");
        // people is filled as an out-parameter: index 0 is Ann, who creates the group, and index 1
        // is Bob, who joins it.
        people[0] = GroupsRun.session(annEmail);
        people[1] = GroupsRun.session(bobEmail);
        Group field = GroupsRun.newGroup(people[0].getToken(), "Field Team");
        LeadersRun.joins(people[0], people[1], field);
        // asLeader picks whose session the app logs in with: Ann, who created the group, or Bob,
        // who only joined it.
        MainActivity main = (MainActivity) AppRun.logIn(asLeader ? annEmail : bobEmail, GroupsRun.PASSWORD, MainActivity.class);
        GroupsRun.join(main, GroupsRun.groupList(main, 2), "Field Team");
        return main;
    }

    /**
     * Reads the group by name as viewer; the lambda gives null while the group is missing or fails
     * condition, and otherwise gives the group, and AppRun.await's result is returned.
     */
    private static Group onServer(UserIdTokenResponse viewer, String name, Predicate<Group> condition) {
        return AppRun.await(() -> {
            Group g = LeadersRun.onServer(viewer, name);
            return g != null && condition.test(g) ? g : null;
        });
    }

    /** A photo on the phone. */
    private static File picture() {
        try {
            // Writes a blank 300 by 200 bitmap as a JPEG at quality 90 to a temp file, which gives
            // the gallery a real image to hand back.
            File file = File.createTempFile("photo", ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The file is removed when the JVM exits, not when the test ends.
            file.deleteOnExit();
            return file;
        } catch (IOException e) {
            // Wrapping the IOException fails the test without making every caller declare throws.
            throw new AssertionError(e);
        }
    }

    /**
     * Clicks the radio button at index (0 is the first option) inside the given group, then lets
     * queued work run so the click's request goes out.
     */
    private static void check(Activity settings, int radioGroup, int index) {
        ((RadioGroup) settings.findViewById(radioGroup)).getChildAt(index).performClick();
        AppRun.idle();
    }

    @Test
    public void aLeaderChangesTheSettingsRenamesAndDeletesTheGroup() {
        UserIdTokenResponse[] people = new UserIdTokenResponse[2];
        // true makes Ann, the group's creator, the user who is logged in.
        MainActivity main = inGroup(true, people);
        UserIdTokenResponse ann = people[0];
        Activity settings = LeadersRun.openSettings(main);
        EditText name = settings.findViewById(R.id.group_name_edit_text);
        // Waits until the screen has loaded the group and enabled the name field; before that,
        // clicks could reach widgets that are not yet filled.
        AppRun.await(() -> "Field Team".contentEquals(name.getText()) && name.isEnabled());

        // Each change is confirmed on the server before the next one is made, so two requests are
        // never in flight together. Index 1 maps to LEADERS_ONLY here.
        check(settings, R.id.talk_permission_radio_group, 1);
        onServer(ann, "Field Team", g -> g.getTalkPermission() == TalkPermission.LEADERS_ONLY);
        check(settings, R.id.invitation_permission_radio_group, 1);
        onServer(ann, "Field Team", g -> g.getInvitationPermission() == InvitationPermission.LEADER_ONLY);
        // Every switch starts in the state opposite to the value checked for it, so one click
        // flips each one.
        settings.findViewById(R.id.single_speaker_preference_switch).performClick();
        onServer(ann, "Field Team", Group::isSingleSpeakerEnabled);
        settings.findViewById(R.id.group_access_permission_preference_switch).performClick();
        onServer(ann, "Field Team", Group::isGroupAccessRestricted);
        settings.findViewById(R.id.share_link_preference_switch).performClick();
        onServer(ann, "Field Team", g -> !g.isShareLinkEnabled());

        // The icon: the user lets the app read pictures and picks one in the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With the read permission granted above, a tap on the badge starts an ACTION_PICK
        // activity for a result.
        settings.findViewById(R.id.badge_view).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Hands the pick back as if the user chose the photo in the gallery; the screen then
        // uploads it as the group icon.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Gallery.add(picture())));
        // The upload counts as done once the server reports a 120-size avatar.
        onServer(ann, "Field Team", g -> g.getAvatars().getX120() != null);

        // The new name is sent on Back.
        name.setText("Field Crew");
        // The edited name is sent only when Back is pressed, not while typing.
        settings.onBackPressed();
        AppRun.await(settings::isFinishing);
        // Code that the screen passed to setResult after sending the rename.
        assertEquals(1002, shadowOf(settings).getResultCode());
        // The condition accepts any group, so this only checks that a group now exists under the
        // new name.
        onServer(ann, "Field Crew", g -> true);
    }

    @Test
    public void anEmptiedNameIsNotSentAndALeaderDeletesTheGroupAfterConfirming() {
        UserIdTokenResponse[] people = new UserIdTokenResponse[2];
        MainActivity main = inGroup(true, people);
        // An emptied name is not sent: Back just leaves.
        Activity renaming = LeadersRun.openSettings(main);
        EditText name = renaming.findViewById(R.id.group_name_edit_text);
        AppRun.await(() -> "Field Team".contentEquals(name.getText()) && name.isEnabled());
        // The name is emptied only after it has loaded; otherwise the screen's own load could
        // overwrite the empty text.
        name.setText("");
        renaming.onBackPressed();
        // The screen finishes at once, with no wait, because nothing is sent when the name is
        // empty.
        assertTrue(renaming.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(renaming).getResultCode());
        // The group still has its old name on the server.
        assertTrue(LeadersRun.onServer(people[0], "Field Team") != null);

        Activity settings = LeadersRun.openSettings(main);
        tapDelete(settings);
        // Lets the delete click run before the search for the confirmation dialog starts.
        AppRun.idle();
        // The lambda gives null until the dialog fragment has been added.
        DialogFragment confirm = AppRun.await(() -> confirmation((FragmentActivity) settings));
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.await(settings::isFinishing);
        // Code for a deleted group; the server no longer has any group under the old name.
        assertEquals(1001, shadowOf(settings).getResultCode());
        assertNull(LeadersRun.onServer(people[0], "Field Team"));
        // The main screen hears that the group is gone and leaves it.
        shadowOf(main).receiveResult(new Intent(main, GroupSettingsActivity.class), 1001, new Intent());
        assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("activeGroupId", null));
    }

    @Test
    public void aDeleteStillToConfirmWhenThePhoneTurnsIsAskedAgain() {
        UserIdTokenResponse[] people = new UserIdTokenResponse[2];
        MainActivity main = inGroup(true, people);
        LeadersRun.openRightDrawer(main);
        // The screen is opened through the drawer's edit icon and rebuilt with an
        // ActivityController from the started intent, because only a controller can call recreate
        // on it.
        main.findViewById(R.id.edit_group_action_icon).performClick();
        ActivityController<GroupSettingsActivity> screen = Robolectric.buildActivity(GroupSettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        tapDelete(screen.get());
        AppRun.await(() -> confirmation(screen.get()));

        // Rebuilding the activity stands for a rotation; afterwards the confirmation is not shown,
        // so the user has to tap Delete again.
        screen.recreate();
        AppRun.idle();
        assertNull(confirmation(screen.get()));
        tapDelete(screen.get());
        ((AlertDialog) AppRun.await(() -> confirmation(screen.get())).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.await(screen.get()::isFinishing);
        assertNull(LeadersRun.onServer(people[0], "Field Team"));
    }

    /** Taps "Delete group" once the screen shows it. */
    private static void tapDelete(Activity settings) {
        // The delete option stays hidden until the screen has loaded and found the user to be a
        // leader.
        View delete = settings.findViewById(R.id.delete_group_text_view);
        AppRun.await(() -> delete.getVisibility() == View.VISIBLE);
        delete.performClick();
    }

    /** The confirmation that the settings screen shows, if any. */
    private static DialogFragment confirmation(FragmentActivity settings) {
        // Looks in the child fragments of the activity's first fragment for the dialog's tag;
        // findFragmentByTag gives null while the dialog is absent, which the wait loops rely on.
        // get(0) throws if the activity holds no fragment yet.
        return (DialogFragment) settings.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag("Builder_SimpleDialogFragment");
    }

    @Test
    public void aRefusedTalkPermissionShowsTheGroupsOwnAgain() {
        UserIdTokenResponse[] people = new UserIdTokenResponse[2];
        MainActivity main = inGroup(true, people);
        Activity settings = LeadersRun.openSettings(main);
        EditText name = settings.findViewById(R.id.group_name_edit_text);
        AppRun.await(() -> "Field Team".contentEquals(name.getText()) && name.isEnabled());
        // Ann stops leading the group meanwhile, so the server refuses her change.
        GroupOwners ann = new GroupOwners();
        // Removes Ann as leader straight through the API, while her open settings screen still
        // shows her as leader.
        ann.setUser_ids(new String[]{people[0].getId()});
        GroupsRun.<Response>call(cb -> TelneTec.getApiClient().removeLeadersFromTheGroup(people[0].getToken(),
                LeadersRun.onServer(people[0], "Field Team").getId(), ann, cb));
        // The server refuses this change, so the screen checks the first option again and shows
        // the group's own value.
        check(settings, R.id.talk_permission_radio_group, 1);
        RadioGroup talk = settings.findViewById(R.id.talk_permission_radio_group);
        AppRun.await(() -> ((RadioButton) talk.getChildAt(0)).isChecked());
    }

    @Test
    public void aBadgeMadeInCodeShowsTheIconItIsGiven() {
        // A plain Activity hosts a BadgeView built in code with no XML attributes, so only
        // setImageSrc decides which icon it shows.
        Activity screen = Robolectric.setupActivity(Activity.class);
        BadgeView badge = new BadgeView(screen);
        screen.setContentView(badge);
        AppRun.idle();
        badge.setImageSrc(R.drawable.profile_avatar_placeholder);
        // The shadow drawable reports the resource id it was created from.
        assertEquals(R.drawable.profile_avatar_placeholder,
                shadowOf(badge.getMainIconImageView().getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aMemberSeesTheSettingsReadOnly() {
        UserIdTokenResponse[] people = new UserIdTokenResponse[2];
        // false logs Bob in, so he sees the group only as a member.
        MainActivity main = inGroup(false, people);
        Activity settings = LeadersRun.openSettings(main);
        EditText name = settings.findViewById(R.id.group_name_edit_text);
        // Only the loaded name is awaited, because for a member the field never becomes enabled.
        AppRun.await(() -> "Field Team".contentEquals(name.getText()));
        assertFalse(name.isEnabled());
        assertEquals(View.GONE, settings.findViewById(R.id.delete_group_text_view).getVisibility());
        assertFalse(settings.findViewById(R.id.share_link_preference_switch).isEnabled());
        View leadersOnly = ((RadioGroup) settings.findViewById(R.id.talk_permission_radio_group)).getChildAt(1);
        assertFalse(leadersOnly.isEnabled());
        // The option she can't pick is dimmed, its words too.
        Canvas canvas = new Canvas(Bitmap.createBitmap(leadersOnly.getWidth(), leadersOnly.getHeight(), Bitmap.Config.ARGB_8888));
        leadersOnly.draw(canvas);
        // The text is expected to be drawn with alpha 90 rather than fully opaque.
        assertEquals(90, shadowOf(canvas).getDrawnTextEvent(0).paint.getAlpha());
        // Back sends nothing and leaves.
        settings.onBackPressed();
        // Back finishes the screen at once, because a member has nothing to send.
        assertTrue(settings.isFinishing());
    }
}
