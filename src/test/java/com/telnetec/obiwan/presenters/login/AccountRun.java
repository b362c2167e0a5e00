package com.telnetec.obiwan.presenters.login;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.frameworks.util.CredsUtil;
import com.telnetec.obiwan.host.AppRun;

import org.robolectric.RuntimeEnvironment;


import static org.robolectric.Shadows.shadowOf;

/** What the account tests share: saved state of an earlier run, and another user's device. */
final class AccountRun {
    private AccountRun() {
    }

    /** What an earlier run of the app left in its settings for a signed-in user. */
    static void storeUser(String email, String password, boolean setupComplete) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("obUser", email)
                .putString("obEpass", CredsUtil.getInstance(RuntimeEnvironment.getApplication()).encrypt(password))
                .putBoolean("obCurrentSetupComplete", setupComplete)
                .commit();
    }

    /** Launcher, Welcome, Login: the Login screen on a fresh install. */
    static LoginActivity_ loginScreen() {
        Activity welcome = AppRun.launchOldFlow(WelcomeActivity_.class);
        welcome.findViewById(R.id.mLoginBtn).performClick();
        return AppRun.follow(welcome, LoginActivity_.class);
    }

    /** The class of the next screen the activity started, waiting for it. */
    static String nextScreen(Activity from) {
        Intent next = AppRun.await(() -> shadowOf(from).getNextStartedActivity());
        return next.getComponent().getClassName();
    }

    /** Another user, on another device, makes a group: its join link. */
    static String groupJoinLinkOfAnotherUser() {
        String email = AppRun.createAccount("Group Owner", "secret9");
        JsonObject session = AppRun.call("POST", "/api/login", null, "{\"uid\":\"" + email + "\",\"password\":\"secret9\"}").getAsJsonObject();
        JsonObject group = AppRun.call("POST", "/api/groups", session.get("token").getAsString(), "{\"name\":\"Hikers\"}").getAsJsonObject();
        return group.get("join_link").getAsString();
    }
}
