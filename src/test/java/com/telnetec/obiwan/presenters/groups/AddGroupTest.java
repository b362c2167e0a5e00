/*
 * Robolectric test of making a group on the add-group screen opened from MainActivity's group
 * list. The test first joins the starting group, opens the add screen for a result and follows it.
 * It checks that an empty name is refused in place and that a valid name closes the screen with
 * RESULT_OK. It then hands that result back to MainActivity, as the OS would, and expects the new
 * group to be active, listed in the app and stored on the server.
 */
package com.telnetec.obiwan.presenters.groups;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.api.GroupsListResponseBody;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.presenters.activegroup.ActiveGroupFragment;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11: a group made on the add-group screen (POST /groups) becomes the active group and is listed. */
@RunWith(RobolectricTestRunner.class)
public class AddGroupTest {

    @Test
    public void aGroupMadeOnTheAddGroupScreenIsListedAndAnEmptyNameIsRefused() {
        GroupsRun.grantJoinPermissions();
        MainActivity main = GroupsRun.logInNew("Ann Lee");
        // Joining the starting group first leaves an active group in place, which the menu's group
        // list and add-group items may need.
        GroupsRun.join(main, GroupsRun.groupList(main, 1), "Echo Chamber");
        GroupsRun.tapMenu(main, R.id.action_group_list);
        GroupsRun.groupList(main, 1);
        GroupsRun.tapMenu(main, R.id.action_add_group);
        // The intent is captured before the add screen is followed, so the same request can be
        // answered later with receiveResult.
        Intent opened = shadowOf(main).peekNextStartedActivityForResult().intent;
        Activity add = AppRun.follow(main, AddGroupActivity_.class);

        EditText name = add.findViewById(R.id.mGroupNameText);
        add.findViewById(R.id.mSendButton).performClick();
        // An empty name leaves an error on the field and keeps the screen open.
        assertEquals(add.getString(R.string.error_empty_group_text), name.getError().toString());
        assertFalse(add.isFinishing());

        name.setText("Night Shift");
        add.findViewById(R.id.mSendButton).performClick();
        // A valid name sends the create request; the screen closes only after it succeeds.
        AppRun.await(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // The OS hands the main screen the result and resumes it.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        // The main screen picks the result up only when resumed, so the resume is called by hand.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        GroupsRun.shown(main, ActiveGroupFragment.class);
        // The new group becomes the active one, so its name is the title.
        assertEquals("Night Shift", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());

        GroupsRun.tapMenu(main, R.id.action_group_list);
        // Two entries: Echo Chamber and Night Shift.
        ListView list = GroupsRun.groupList(main, 2);
        assertTrue(GroupsRun.names(list).contains("Night Shift"));
        GroupsListResponseBody onServer = GroupsRun.call(cb ->
                TelneTec.getApiClient().getUserGroups(TelneTec.getToken(), TelneTec.getUserId_2(), cb));
        // The names are sorted, so the check does not depend on the order the server returns.
        assertEquals(Arrays.asList("Echo Chamber", "Night Shift"),
                Arrays.stream(onServer.toGroups()).map(Group::getName).sorted().collect(Collectors.toList()));
    }
}
