/*
 * Robolectric tests of the group list that GroupsFragment shows for a newly logged-in account,
 * which starts with one group, "Echo Chamber". Groups are created through the API behind the app's
 * back, and a pull-to-refresh must bring them in; typing in the search field then filters them.
 * Swiping a row and tapping its menu leaves that group on the server, except for Echo Chamber,
 * which is refused with a toast. Tapping a group joins it only once the battery exemption and the
 * microphone are granted, and a join is read back from the "activeGroupId" preference.
 */
package com.telnetec.obiwan.presenters.groups;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J10: the group list from the server: refresh, search, leave by swiping, join by tapping. */
@RunWith(RobolectricTestRunner.class)
public class GroupsListTest {

    /**
     * Waits until GroupsFragment is shown and its list holds exactly count entries, then returns
     * the list; a new account gives count 1.
     */
    private static ListView showList(MainActivity main, int count) {
        GroupsRun.shown(main, GroupsFragment.class);
        ListView list = main.findViewById(R.id.groupsListView);
        AppRun.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    @Test
    public void pullToRefreshShowsNewGroupsAndSearchFiltersThem() {
        MainActivity main = GroupsRun.logInNew("Ann Lee");
        ListView list = showList(main, 1);
        // These groups exist only on the server until a pull reloads the list.
        GroupsRun.newGroup(TelneTec.getToken(), "Field Team");
        GroupsRun.newGroup(TelneTec.getToken(), "Office");

        GroupsRun.pullDown(main.findViewById(R.id.swipeRefreshLayout));
        // Three entries: Echo Chamber plus the two new groups.
        AppRun.await(() -> list.getAdapter().getCount() == 3);

        ((EditText) main.findViewById(R.id.groupSearchEditText)).setText("fie");
        // "fie" is expected to match "Field Team" whatever the case, and no other name.
        AppRun.await(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Field Team"), GroupsRun.names(list));
    }

    @Test
    public void swipingAGroupLeavesItButNotTheEchoGroup() {
        MainActivity main = GroupsRun.logInNew("Ann Lee");
        // The group is made on the server, so the list still shows one entry until the pull.
        GroupsRun.newGroup(TelneTec.getToken(), "Office");
        ListView list = showList(main, 1);
        GroupsRun.pullDown(main.findViewById(R.id.swipeRefreshLayout));
        AppRun.await(() -> list.getAdapter().getCount() == 2);
        // The index is looked up rather than assumed, since the list's order is not fixed here.
        int office = GroupsRun.names(list).indexOf("Office");

        GroupsRun.swipeAndTapMenu(list, office);
        AppRun.await(() -> GroupsRun.names(list).equals(Arrays.asList("Echo Chamber")));
        GroupsListResponseBody onServer = GroupsRun.call(cb ->
                TelneTec.getApiClient().getUserGroups(TelneTec.getToken(), TelneTec.getUserId_2(), cb));
        // Only Echo Chamber remains on the server after leaving Office.
        assertEquals(1, onServer.toGroups().length);

        GroupsRun.swipeAndTapMenu(list, 0);
        // Echo Chamber cannot be left: a toast explains why, and the list keeps its one entry.
        assertEquals(main.getString(R.string.group_not_removable), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
    }

    /**
     * No permissions are granted up front, so each prompt shows in turn.
     */
    @Test
    public void joiningAsksForTheBatteryExemptionThenTheMicrophone() {
        MainActivity main = GroupsRun.logInNew("Ann Lee");
        ListView list = showList(main, 1);

        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog exemption = ShadowAlertDialog.getLatestAlertDialog();
        exemption.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        Intent asked = shadowOf(main).getNextStartedActivity();
        // Accepting the first dialog opens the system's battery-optimisation request, and the
        // group is not joined yet.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertNull(activeGroupId());

        // With the exemption granted, the next tap skips that dialog and goes on to the microphone
        // prompt.
        GroupsRun.grantBatteryExemption();
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppRun.idle();
        AlertDialog microphone = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.permission_dialog_audio_title), shadowOf(microphone).getTitle());
        microphone.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        // Accepting the microphone prompt opens the app's system settings page; the group is still
        // not joined.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(activeGroupId());
    }

    @Test
    public void tappingAGroupMakesItTheActiveGroup() {
        GroupsRun.grantJoinPermissions();
        MainActivity main = GroupsRun.logInNew("Ann Lee");
        ListView list = showList(main, 1);
        Group echo = (Group) list.getAdapter().getItem(0);

        list.performItemClick(list.getChildAt(0), 0, 0);
        GroupsRun.shown(main, ActiveGroupFragment.class);
        // Joining stores the group's id as the active group.
        assertEquals(echo.getId(), activeGroupId());
        assertEquals("Echo Chamber", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
    }

    /**
     * Reads the "activeGroupId" key from the app's default preferences, and returns null when no
     * group has been joined.
     */
    private static String activeGroupId() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("activeGroupId", null);
    }
}
