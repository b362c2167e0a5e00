package com.telnetec.obiwan.presenters.editgroup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.api.GroupsListResponseBody;
import com.telnetec.obiwan.core.AddRemoveContacts;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.UserIdTokenResponse;
import com.telnetec.obiwan.core.UserMemos;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.host.HostTelneTec;
import com.telnetec.obiwan.presenters.groups.GroupsRun;
import com.telnetec.obiwan.presenters.main.MainActivity;
import com.telnetec.obiwan.routers.editgroup.GroupLeadersActivity_;
import com.telnetec.obiwan.venus.groupsettings.GroupSettingsActivity;
import com.squareup.okhttp.RequestBody;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.client.Response;

/** What the leader and group-settings tests share: an organisation's people and its group. */
public final class LeadersRun {
    private LeadersRun() {
    }

    /** A new account that the organisation's administrator puts in "Acme" (outside the app). */
    public static String orgAccount(String name) {
        String email = AppRun.createAccount(name, GroupsRun.PASSWORD);
        HostTelneTec.server().setOrganization(email, "Acme");
        return email;
    }

    /** The leader invites the member through the app's call; the member accepts the memo. */
    public static void joins(UserIdTokenResponse leader, UserIdTokenResponse member, Group group) {
        GroupsRun.<Response>call(cb -> TelneTec.getApiClient().postInvites(leader.getToken(), group.getId(),
                new AddRemoveContacts(new String[]{member.getId()}), cb));
        UserMemos memos = GroupsRun.call(cb -> TelneTec.getApiClient().getUserMemos(member.getToken(), member.getId(), cb));
        GroupsRun.<Response>call(cb -> TelneTec.getApiClient().postUserMemoExecute(member.getToken(), member.getId(),
                memos.getMemos()[0].getId(), RequestBody.create(null, new byte[0]), cb));
    }

    /** Ann leads Acme's "Field Team", which Bob joined; she logs in and joins it in the app. */
    public static MainActivity annInFieldTeamWithBob() {
        GroupsRun.grantJoinPermissions();
        String annEmail = orgAccount("Ann Lee");
        UserIdTokenResponse ann = GroupsRun.session(annEmail);
        UserIdTokenResponse bob = GroupsRun.session(orgAccount("Bob Ray"));
        joins(ann, bob, GroupsRun.newGroup(ann.getToken(), "Field Team"));

        MainActivity main = (MainActivity) AppRun.logIn(annEmail, GroupsRun.PASSWORD, MainActivity.class);
        GroupsRun.join(main, GroupsRun.groupList(main, 2), "Field Team");
        return main;
    }

    /** The group as the server has it now, seen by the given user. */
    public static Group onServer(UserIdTokenResponse viewer, String name) {
        Group[] groups = GroupsRun.<GroupsListResponseBody>call(cb -> TelneTec.getApiClient()
                .getUserGroups(viewer.getToken(), viewer.getId(), cb)).toGroups();
        return Arrays.stream(groups).filter(g -> g.getName().equals(name)).findFirst().orElse(null);
    }

    /** Lets the main looper's clock run, so views are laid out and animations end. */
    public static void frames() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Frames that draw the screen for a second, as the display does: drawing moves the drawer's
     * slide and other scroll animations along, and nothing draws here otherwise.
     */
    public static void drawFrames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            decor.draw(new Canvas(bitmap));
        }
        AppRun.idle();
    }

    /** The menu's edit group (shown in a managed group) opens the right drawer, unless it is open. */
    public static void openRightDrawer(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        if (!drawer.isDrawerOpen(GravityCompat.END)) {
            GroupsRun.tapMenu(main, R.id.action_edit_group);
            drawFrames(main);
        }
    }

    /** The names the right drawer lists, leaders marked with a "*". */
    public static List<String> drawer(MainActivity main) {
        drawFrames(main);
        RecyclerView list = main.findViewById(R.id.right_drawer_leader_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            TextView name = item.findViewById(R.id.user_name);
            boolean leader = list.getAdapter().getItemViewType(list.getChildAdapterPosition(item)) != 0;
            names.add(name.getText() + (leader ? "*" : ""));
        }
        return names;
    }

    /** A finger's tap at (x, y) of the view. */
    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** From the main screen of a leader in a managed group: the right drawer's leader list opens the leaders screen. */
    public static Activity openLeaders(MainActivity main) {
        openRightDrawer(main);
        // The top right corner of the list, beside the "Leaders" title.
        RecyclerView leaders = main.findViewById(R.id.right_drawer_leader_list);
        tap(leaders, leaders.getWidth() - 5, 5);
        drawFrames(main);
        return AppRun.follow(main, GroupLeadersActivity_.class);
    }

    /** From the main screen in a managed group: the right drawer's edit icon opens the group's settings. */
    public static Activity openSettings(MainActivity main) {
        openRightDrawer(main);
        main.findViewById(R.id.edit_group_action_icon).performClick();
        return AppRun.follow(main, GroupSettingsActivity.class);
    }

    /** The row of the named member in the leaders screen's list, once it is shown. */
    public static View row(Activity screen, String name) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        return AppRun.await(() -> {
            frames();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.group_member_name);
                if (text != null && name.contentEquals(text.getText())) {
                    return list.getChildAt(i);
                }
            }
            return null;
        });
    }

    /** The section title above the row: the header the member is listed under. */
    public static String sectionOf(Activity screen, String name) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        View row = row(screen, name);
        for (int i = list.indexOfChild(row); i >= 0; i--) {
            TextView title = list.getChildAt(i).findViewById(R.id.group_members_header_title);
            if (title != null) {
                return title.getText().toString();
            }
        }
        return null;
    }
}
