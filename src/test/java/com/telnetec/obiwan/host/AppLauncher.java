package com.telnetec.obiwan.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a person does on a phone, with Robolectric as the phone: the Application
 * from the manifest (with the stub server, see HostTelneTec), then the manifest's launcher
 * activity. The main looper runs, every activity the app starts is brought to the front, and the
 * front screen is printed and saved as a PNG under target/app-start/. With -Dapp.choose=old (or
 * new) it then taps that choice of the launcher and shows where the app goes.
 *
 * mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dapp.choose=old]
 *
 * Not named like a test, so "mvn test" does not run it.
 */
@RunWith(AppLauncher.Host.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    /** Robolectric's native graphics exist for x86_64 Linux, macOS and Windows, not Arm Linux. */
    static final boolean NATIVE_GRAPHICS = !(System.getProperty("os.name").startsWith("Linux")
            && System.getProperty("os.arch").matches("aarch64|arm64"));

    /** Robolectric with native graphics where they exist (the screenshots need them). */
    public static class Host extends RobolectricTestRunner {
        static {
            System.setProperty("robolectric.graphicsMode", NATIVE_GRAPHICS ? "NATIVE" : "LEGACY");
        }

        public Host(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    private final File dir = new File("target/app-start");
    private int shots;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity front = settle(open(launch));
        show(front);

        String choice = System.getProperty("app.choose");
        if (choice != null && !choice.isEmpty()) {
            int id = app.getResources().getIdentifier("launch_" + choice, "id", app.getPackageName());
            System.out.println("APP: tapping \"" + choice + "\"");
            front.findViewById(id).performClick();
            show(settle(front));
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>)
                Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets the main looper run for two seconds and opens each activity the app starts. */
    private static Activity settle(Activity front) throws Exception {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            Intent next = shadowOf(front).getNextStartedActivity();
            if (next != null) {
                System.out.println("APP: started " + next.getComponent().getClassName());
                front = open(next);
                i = 0;
            }
        }
        return front;
    }

    private void show(Activity front) throws IOException {
        System.out.println("APP: front activity " + front.getClass().getName());
        if (!NATIVE_GRAPHICS) {
            System.out.println("APP: no screenshot: Robolectric has no native graphics for Linux on Arm");
            return;
        }
        View decor = front.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        dir.mkdirs();
        File png = new File(dir, (++shots) + "-" + front.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("APP: screenshot " + png.getAbsolutePath());
    }
}
