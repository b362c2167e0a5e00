/*
 * Runs the app against the test host's server to check location sharing. Bob creates the Trail
 * group, and Ann joins it from another session. Bob's event channel is read on its own thread
 * while Ann logs in on this device, opens Trail and reports two simulated fixes. Each fix must
 * show up both as a local evt-location-update-local-user broadcast and as a location event for Ann
 * on Bob's channel. The reader thread stops only when the channel is disconnected in the finally
 * block.
 */
package com.telnetec.obiwan.frameworks.util.location;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareLocationTest {

    /**
     * Builds a GPS fix at the given place, stamped with the current time.
     */
    private static Location fix(double lat, double lng, long minutes) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(12.7f);
        fix.setTime(System.currentTimeMillis());
        // Adds the given minutes to the fix's elapsed-realtime stamp, so the second fix looks six
        // minutes newer than the first without any waiting.
        fix.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()) + TimeUnit.MINUTES.toNanos(minutes));
        return fix;
    }

    @Test
    public void withTheSettingOnEachFixIsBroadcastAndReachesTheOtherMembersChannel() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        String ann = AppRun.createAccount("Ann Located", "secret1");
        String bob = AppRun.createAccount("Bob Watcher", "secret2");
        String bobToken = AppRun.call("POST", "/api/login", null, "{\"uid\":\"" + bob + "\",\"password\":\"secret2\"}").getAsJsonObject().get("token").getAsString();
        JsonObject trail = AppRun.call("POST", "/api/groups", bobToken, "{\"name\":\"Trail\"}").getAsJsonObject();
        String group = trail.get("id").getAsString();
        String link = trail.get("join_link").getAsString();
        JsonObject annElsewhere = AppRun.call("POST", "/api/login", null, "{\"uid\":\"" + ann + "\",\"password\":\"secret1\"}").getAsJsonObject();
        String annId = annElsewhere.get("id").getAsString();
        // The join code is the last path segment of the group's join link.
        AppRun.call("POST", "/api/users/" + annId + "/groups/" + link.substring(link.lastIndexOf('/') + 1), annElsewhere.get("token").getAsString(), "{}");

        // Bob is on Trail: his event channel is where his map takes the members' markers from.
        Set<String> annsFixes = ConcurrentHashMap.newKeySet();
        // Bob's channel for Trail; each event arrives as a line of JSON, read by the thread below.
        HttpURLConnection channel = AppRun.request("GET", "/api/ptt/" + group + "?verbosity=active", bobToken, null);
        Thread bobsPhone = new Thread(() -> {
            try (BufferedReader events = new BufferedReader(new InputStreamReader(channel.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = events.readLine()) != null; ) {
                    // An empty line becomes an empty object, which the check below skips.
                    JsonObject event = line.isEmpty() ? new JsonObject() : JsonParser.parseString(line).getAsJsonObject();
                    // Keeps only location events about Ann.
                    if (event.has("location") && annId.equals(event.get("id").getAsString())) {
                        JsonObject at = event.getAsJsonObject("location");
                        // Stored as lat,lng, so 47.5 and 8.25 give 47.5,8.25. The set is a
                        // concurrent one because this thread adds to it while the test thread
                        // polls it.
                        annsFixes.add(at.get("lat").getAsDouble() + "," + at.get("lng").getAsDouble());
                    }
                }
            } catch (IOException closed) {
                // the channel ends with the test
            }
        });
        bobsPhone.start();

        // Location sharing on; the user allowed location, audio and running in the background.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("obLocationPref", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the message of each local location broadcast, in arrival order.
                broadcasts.add(intent.getStringExtra("broadcast-msg"));
            }
        }, new IntentFilter("evt-location-update-local-user"));

        Activity main = AppRun.logIn(ann, "secret1", MainActivity.class);
        // Ann taps Trail in her group list.
        ListView list = AppRun.await(() -> main.findViewById(R.id.groupsListView));
        // Returns null, so the await keeps polling, until the adapter holds a row named Trail.
        int trailRow = AppRun.await(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if ("Trail".equals(((Group) list.getAdapter().getItem(i)).getName())) {
                    return i;
                }
            }
            return null;
        });
        // Clicks the Trail row as a tap would.
        list.performItemClick(list.getAdapter().getView(trailRow, null, list), trailRow, trailRow);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Waits until the API channel is open and a location listener is registered, since a fix
        // simulated earlier would reach no listener.
        AppRun.await(() -> TelneTec.isApiChannelStateOpen() && !locations.getLocationUpdateListeners().isEmpty());
        try {
            locations.simulateLocation(fix(47.5, 8.25, 0));
            AppRun.await(() -> annsFixes.contains("47.5,8.25"));
            locations.simulateLocation(fix(47.75, 8.5, 6));
            AppRun.await(() -> annsFixes.contains("47.75,8.5"));
            // Exactly one local broadcast per fix.
            assertEquals(2, broadcasts.size());
            assertTrue(broadcasts.get(1), broadcasts.get(1).contains("47.75"));
        } finally {
            // Disconnecting ends Bob's channel, which stops the reader thread.
            channel.disconnect();
        }
    }
}
