/*
 * Runs the app against the test host's server to check push handling. Another user acts through a
 * GcmRun API session, and the server records a push for this device. GcmRun.deliver hands that
 * push to the app as a GCM broadcast and waits until the app has handled it. The test then
 * inspects the shown notifications and what tapping them opens. Each test logs in and waits for
 * the stored registration id before pushes for this device are checked.
 */
package com.telnetec.obiwan.frameworks.gcm;

import android.app.Activity;
import android.app.Notification;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.host.HostTelneTec;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.host.HostContextImpl;
import com.telnetec.obiwan.presenters.contacts.ContactsFragment;
import com.telnetec.obiwan.presenters.invitations.InvitationsFragment;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.telnetec.obiwan.frameworks.gcm.GcmRun.awaitNotification;
import static com.telnetec.obiwan.host.AppRun.call;
import static com.telnetec.obiwan.frameworks.gcm.GcmRun.deliverLatest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    /**
     * The app's default preferences, where it keeps the registration id, the memo count and the
     * active group.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** The host runs services across the tests of this JVM: each test starts with none running. */
    @After
    public void stopServices() {
        HostContextImpl.reset();
    }

    /** Tapping a notification: MainActivity opened with the notification's intent. */
    private static Activity tap(Notification notification) {
        // The saved intent is the one the notification's PendingIntent would send.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
    }

    @Test
    public void anInviteAndNewContactsArePushedAndTheirNotificationsOpenInvitationsAndContacts() {
        String ann = AppRun.createAccount("Ann Push", "secret1");
        String bob = AppRun.createAccount("Bob Owner", "secret2");
        AppRun.logIn(ann, "secret1", MainActivity.class);
        // The registration id is stored asynchronously after login, so the test awaits it.
        String regId = AppRun.await(() -> prefs.getString("registration_id", null));
        String me = TelneTec.getUserId_2();

        // Index 1 of the session array is Bob's token.
        String bobToken = GcmRun.session(bob, "secret2")[1];
        String group = call("POST", "/api/groups", bobToken, "{\"name\":\"Hikers\"}").getAsJsonObject().get("id").getAsString();
        call("POST", "/api/groups/" + group + "/invite", bobToken, "{\"user_ids\":[\"" + me + "\"]}");
        // Checks that the server's newest push went to this registration id with type
        // group_invite, then delivers it.
        deliverLatest(regId, "group_invite");
        Notification invite = awaitNotification("group_invite");
        // The invite raised the user memo count to one.
        assertEquals(1, prefs.getInt("obUserMemoCount", 0));

        // This phone's address book, uploaded, finds Bob: the server pushes contacts_created.
        call("POST", "/api/users/" + me + "/associate", TelneTec.getToken(), "{\"emails\":[\"" + bob + "\"]}");
        deliverLatest(regId, "contacts_created");
        Notification contacts = awaitNotification("contacts_created");

        Activity invitations = tap(invite);
        // Tapping the invite must show an InvitationsFragment under tag 3, and tapping the
        // contacts notification must show a ContactsFragment under tag 2.
        AppRun.await(() -> invitations.getFragmentManager().findFragmentByTag("3") instanceof InvitationsFragment);
        Activity contactList = tap(contacts);
        AppRun.await(() -> contactList.getFragmentManager().findFragmentByTag("2") instanceof ContactsFragment);
    }

    @Test
    public void aPushWithoutItsBodyIsDropped() {
        String ann = AppRun.createAccount("Ann Bare", "secret1");
        String bob = AppRun.createAccount("Bob Found", "secret2");
        AppRun.logIn(ann, "secret1", MainActivity.class);
        AppRun.await(() -> prefs.getString("registration_id", null));
        String me = TelneTec.getUserId_2();
        call("POST", "/api/users/" + me + "/associate", TelneTec.getToken(), "{\"emails\":[\"" + bob + "\"]}");
        List<JsonObject> pushes = HostTelneTec.server().getPushes();
        // The push is copied so the server's recorded push stays intact.
        JsonObject bare = pushes.get(pushes.size() - 1).deepCopy();
        bare.remove("body");

        GcmRun.deliver(bare);
        // Without its body, the push shows no notification at all.
        assertTrue(GcmRun.notifications().isEmpty());
    }

    @Test
    public void aPageShowsForAGroupTheUserIsInButNotOnceThatGroupIsActiveAndUnmuted() {
        String ann = AppRun.createAccount("Ann Paged", "secret1");
        String bob = AppRun.createAccount("Bob Pager", "secret2");
        String bobToken = GcmRun.session(bob, "secret2")[1];
        JsonObject runners = call("POST", "/api/groups", bobToken, "{\"name\":\"Runners\"}").getAsJsonObject();
        String group = runners.get("id").getAsString();
        String link = runners.get("join_link").getAsString();
        // Ann joined Runners from its link on another device before.
        String[] annElsewhere = GcmRun.session(ann, "secret1");
        // The join code is the join link's last path segment.
        call("POST", "/api/users/" + annElsewhere[0] + "/groups/" + link.substring(link.lastIndexOf('/') + 1), annElsewhere[1], "{}");

        AppRun.logIn(ann, "secret1", MainActivity.class);
        String regId = AppRun.await(() -> prefs.getString("registration_id", null));
        call("POST", "/api/groups/" + group + "/page/" + annElsewhere[0], bobToken, "{}");
        deliverLatest(regId, "page_to_group");
        // Tapping the page notification makes its group the active one.
        tap(awaitNotification("page_to_group"));
        assertEquals(group, prefs.getString("activeGroupId", null));

        call("POST", "/api/groups/" + group + "/page/" + annElsewhere[0], bobToken, "{}");
        deliverLatest(regId, "page_to_group");
        // The second page, for the now active group, adds no notification, so the first one is
        // still the only one shown.
        assertEquals(1, GcmRun.notifications().size());
    }
}
