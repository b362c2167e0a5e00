package com.telnetec.obiwan.presenters.activegroup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.widget.ListView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        timber.log.Timber.plant(new timber.log.Timber.DebugTree());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(RuntimeEnvironment.getApplication().getPackageName(), true);
        String email = AppRun.createAccount("Ann Lee", "secret1");
        MainActivity main = (MainActivity) AppRun.logIn(email, "secret1", MainActivity.class);
        ListView list = AppRun.await(() -> {
            ListView l = main.findViewById(R.id.groupsListView);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 0 ? l : null;
        });
        System.out.println("GROUPS " + list.getAdapter().getCount() + " " + list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        System.out.println("CLICKED");
        for (int i = 0; i < 150; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(30); }
        System.out.println("FRAGMENT " + main.getSupportFragmentManager().getFragments());
        System.out.println("FRAGMENT2 " + main.getFragmentManager().getFragments());
    }
}
