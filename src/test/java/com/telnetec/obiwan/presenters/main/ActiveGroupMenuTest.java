/*
 * Tests of the main screen's options menu while a group is active, and of its right drawer in a
 * managed group. The first test joins a group, waits for the share link in preferences, then uses
 * the menu three times in order: share, which must wrap a send intent in a chooser; settings; and
 * quit, which must return to the groups list and clear the active group id. The second test relies
 * on LeadersRun to set up a group with two leaders and checks the drawer's contents.
 */
package com.telnetec.obiwan.presenters.main;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.presenters.editgroup.LeadersRun;
import com.telnetec.obiwan.presenters.groups.GroupsFragment;
import com.telnetec.obiwan.presenters.groups.GroupsRun;
import com.telnetec.obiwan.presenters.preferences.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: the main screen's menu in the active group (share, settings, quit) and its right drawer. */
@RunWith(RobolectricTestRunner.class)
public class ActiveGroupMenuTest {

    /**
     * Reads a string from default shared preferences, or null when the key is absent.
     */
    private static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    @Test
    public void theMenuSharesTheGroupLinkOpensSettingsAndQuitsTheGroup() {
        // Join permissions are granted before the join below.
        GroupsRun.grantJoinPermissions();
        MainActivity main = GroupsRun.logInNew("Ann Lee");
        GroupsRun.join(main, GroupsRun.groupList(main, 1), "Echo Chamber");
        // The share link is written asynchronously after joining. Waiting for it makes sure the
        // share action has a link and gives the expected value.
        String link = AppRun.await(() -> pref("activeGroupShareLink"));

        GroupsRun.tapMenu(main, R.id.action_share_group);
        // The share is started as an ACTION_CHOOSER whose EXTRA_INTENT holds the real message. Its
        // text must contain "<group name> <suffix resource>: <link>".
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Echo Chamber " + main.getString(R.string.group_share_subject_suffix) + ": " + link));

        GroupsRun.tapMenu(main, R.id.action_settings);
        assertEquals(PreferencesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Quitting happens last because it leaves the active group, which the share and settings
        // steps need.
        GroupsRun.tapMenu(main, R.id.action_group_quit);
        GroupsRun.shown(main, GroupsFragment.class);
        assertNull(pref("activeGroupId"));
    }

    @Test
    public void inAManagedGroupEditGroupOpensTheRightDrawerWithItsLeaders() {
        MainActivity main = LeadersRun.annInFieldTeamWithBob();
        LeadersRun.openRightDrawer(main);
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawerLayout)).isDrawerOpen(GravityCompat.END));
        // The leader names load asynchronously, so the drawer's list is polled until it equals the
        // two expected entries in that order.
        AppRun.await(() -> LeadersRun.drawer(main).equals(Arrays.asList("Ann Lee*", "Bob Ray")));
    }
}
