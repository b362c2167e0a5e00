package com.telnetec.obiwan.interactors.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.host.HostTelneTec;
import com.telnetec.obiwan.presenters.activegroup.ActiveGroupRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    @Test
    public void theEventChannelComesBackWithTheNetwork() {
        ListView groups = ActiveGroupRun.logInToGroupList();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // The network goes: the phone says so, and the server is out of reach.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        HostTelneTec.server().setOffline(true);
        // The user joins the group meanwhile: its event channel cannot open.
        shadowOf(groups).performItemClick(0);
        ActiveGroupRun.pass(2000);
        assertFalse(TelneTec.isApiChannelStateOpen());

        // The network comes back.
        HostTelneTec.server().setOffline(false);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // The network monitor waits five seconds, finds the server and restarts the channel.
        ActiveGroupRun.pass(5000);
        AppRun.await(TelneTec::isApiChannelStateOpen);
    }

    @Test
    public void anEventChannelIdleForTenMinutesIsShutDown() throws Exception {
        ActiveGroupRun.joinCrew();

        // Nothing but the server's empty keep-alive lines for the last eleven minutes.
        Field lastMessage = TelneTec.class.getDeclaredField("lastMessageReceived");
        lastMessage.setAccessible(true);
        lastMessage.setLong(null, System.currentTimeMillis() - 11 * 60 * 1000);

        // The next keep-alive line finds the channel timed out, and the app shuts it down.
        AppRun.await(() -> !TelneTec.isApiChannelStateOpen());
    }

    @Test
    public void aChangedSettingWhoseUserCannotBeFetchedLeavesTheChannelRunning() throws Exception {
        ActiveGroupRun.joinCrew();

        // On another phone the user sets their talk option to latched; the request reaches the
        // server...
        HttpURLConnection change = AppRun.request("PUT", "/api/users/" + TelneTec.getUserId_2() + "/ptt/latched", TelneTec.getToken(), null);
        change.setDoOutput(true);
        change.setChunkedStreamingMode(16);
        OutputStream body = change.getOutputStream();
        ActiveGroupRun.pass(2000);
        // ...and the server is out of reach when the app asks for the changed user.
        HostTelneTec.server().setOffline(true);
        body.close();
        assertEquals(204, change.getResponseCode());
        ActiveGroupRun.pass(2000);
        HostTelneTec.server().setOffline(false);

        assertTrue(TelneTec.isApiChannelStateOpen());
    }
}
