package com.telnetec.obiwan.presenters.activegroup;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.widget.Button;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.core.UserIdTokenResponse;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.util.ServiceUtil;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.interactors.application.helpers.OBEventService;
import com.telnetec.obiwan.presenters.contacts.OnServer;
import com.telnetec.obiwan.presenters.groups.GroupsRun;
import com.telnetec.obiwan.presenters.invitations.InvitationsFragment;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActiveGroupTest {

    @Test
    public void joiningAGroupOpensItsEventChannelAndMakesItActiveWhileShown() {
        ActiveGroupRun.joinEchoChamber();
        // The screen starts the event service, which opens the channel; bound to the service,
        // the screen asks for the members' live statuses, and the server's configuration says so.
        AppRun.await(() -> TelneTec.isApiChannelStateOpen()
                && "active".equals(((TelneTec) RuntimeEnvironment.getApplication()).getStateManager().getCurrentVerbosity()));
    }

    @Test
    public void anEventChannelThatComesBackWhileTheScreenIsPausedStaysPassiveUntilItIsShownAgain() {
        MainActivity main = ActiveGroupRun.joinEchoChamber();
        AppRun.await(() -> TelneTec.isApiChannelStateOpen() && "active".equals(verbosity()));
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(main), "controller");
        // The user leaves the app: the screen asks the server for the passive channel.
        screen.pause();
        AppRun.await(() -> "passive".equals(verbosity()));

        // The connection drops and comes back; the network monitor then stops and starts the event
        // service, which opens a new channel.
        String channel = TelneTec.chronId;
        Context app = RuntimeEnvironment.getApplication();
        ServiceUtil.stopService(app, OBEventService.class);
        ServiceUtil.startService(app, OBEventService.class);
        AppRun.await(() -> !channel.equals(TelneTec.chronId));
        ActiveGroupRun.pass(1000);
        assertEquals("passive", verbosity());

        // Back in the app, the channel is made active again.
        screen.resume();
        AppRun.await(() -> "active".equals(verbosity()));
    }

    @Test
    public void goingBackToTheActiveGroupAgainAndAgainLeavesTheDrawerOneListenerOfTheScreen() {
        MainActivity main = ActiveGroupRun.joinEchoChamber();
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        int listeners = ReflectionHelpers.<List<?>>getField(drawer, "mListeners").size();

        // The user opens the group list and taps the group again, twice.
        for (int i = 0; i < 2; i++) {
            GroupsRun.tapMenu(main, R.id.action_group_list);
            GroupsRun.join(main, GroupsRun.groupList(main, 1), "Echo Chamber");
        }
        assertEquals(listeners, ReflectionHelpers.<List<?>>getField(drawer, "mListeners").size());
    }

    private static String verbosity() {
        return ((TelneTec) RuntimeEnvironment.getApplication()).getStateManager().getCurrentVerbosity();
    }

    @Test
    public void theToolbarBadgeCountsPendingInvitationsAndOpensThem() {
        String ann = AppRun.createAccount("Ann Lee", GroupsRun.PASSWORD);
        UserIdTokenResponse bob = OnServer.logIn(AppRun.createAccount("Bob Stone", GroupsRun.PASSWORD), GroupsRun.PASSWORD);
        String annId = OnServer.logIn(ann, GroupsRun.PASSWORD).getId();
        OnServer.inviteToNewGroup(bob, "Hikers", annId);
        OnServer.inviteToNewGroup(bob, "Rowers", annId);
        GroupsRun.grantJoinPermissions();
        MainActivity main = (MainActivity) AppRun.logIn(ann, GroupsRun.PASSWORD, MainActivity.class);
        GroupsRun.join(main, GroupsRun.groupList(main, 1), "Echo Chamber");

        Button badge = AppRun.await(() -> main.findViewById(R.id.notification_badge_button));
        AppRun.await(() -> "2".equals(badge.getText().toString()));
        badge.performClick();
        GroupsRun.shown(main, InvitationsFragment.class);
    }
}
