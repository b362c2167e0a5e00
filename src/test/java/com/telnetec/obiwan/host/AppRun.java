package com.telnetec.obiwan.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.presenters.login.LoginActivity_;
import com.telnetec.obiwan.presenters.login.SplashActivity_;
import com.telnetec.obiwan.presenters.login.WelcomeActivity_;
import com.telnetec.obiwan.venus.LaunchPickerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a person does on the device, for the tests: starts the app from its launcher, follows the
 * screens it opens, types and taps, and lets the main looper run while the network answers.
 */
public final class AppRun {
    private AppRun() {
    }

    /** Runs the main looper until the condition holds, for at most thirty seconds. */
    public static <T> T await(Supplier<T> condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the activity that the given one started last, after checking its class. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = await(() -> shadowOf(from).getNextStartedActivity());
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Launcher, "old" flow, Splash: the screen Splash routes to. */
    public static Activity launchOldFlow(Class<? extends Activity> expected) {
        Activity picker = Robolectric.buildActivity(LaunchPickerActivity.class).setup().get();
        picker.findViewById(R.id.launch_old).performClick();
        Activity splash = follow(picker, SplashActivity_.class);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        return follow(splash, expected);
    }

    /** A new account on the server, made through the app's own account manager. */
    public static String createAccount(String name, String password) {
        String email = "u" + System.nanoTime() + "@example.org";
        Boolean created = await(() -> {
            final Boolean[] result = new Boolean[1];
            ((TelneTec) RuntimeEnvironment.getApplication()).getOBAccountManager()
                    .createAccount(name, password, new String[]{email}, new String[0])
                    .subscribe(ok -> result[0] = ok);
            return await(() -> result[0]);
        });
        assertEquals(true, created);
        return email;
    }

    /** Launcher to the Login screen on a fresh install, then logs in with the given account. */
    public static Activity logIn(String email, String password, Class<? extends Activity> expected) {
        Activity welcome = launchOldFlow(WelcomeActivity_.class);
        welcome.findViewById(R.id.mLoginBtn).performClick();
        Activity login = follow(welcome, LoginActivity_.class);
        ((EditText) login.findViewById(R.id.mEmailView)).setText(email);
        ((EditText) login.findViewById(R.id.mPasswordView)).setText(password);
        login.findViewById(R.id.signInButton).performClick();
        return follow(login, expected);
    }

    /** A request of another device (or of this user elsewhere) to the server, sent; the body may be null. */
    public static HttpURLConnection request(String method, String path, String token, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(HostTelneTec.server().getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setReadTimeout(10000);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            c.setRequestProperty("Authorization", token);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    /** The same request, answered: its JSON, or null for an empty answer. */
    public static JsonElement call(String method, String path, String token, String body) {
        try (InputStream in = request(method, path, token, body).getInputStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return text.isEmpty() ? null : JsonParser.parseString(text);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(RuntimeEnvironment.getApplication());
    }
}
