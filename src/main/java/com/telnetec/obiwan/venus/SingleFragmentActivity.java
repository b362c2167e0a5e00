/*
 * Base activity that injects a PttDeviceSwitcher, shows one fragment container and fills it with
 * the fragment a subclass returns from createFragment.
 */
package com.telnetec.obiwan.venus;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.frameworks.TelneTec;

import javax.inject.Inject;

/**
 * Base Activity to hold single Fragment
 */

public abstract class SingleFragmentActivity extends FragmentActivity {
    @Inject protected PttDeviceSwitcher pttDeviceSwitcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TelneTec) getApplicationContext()).getApplicationComponent().inject(this);
        setContentView(R.layout.activity_fragment);
        // Injection above must run first, or pttDeviceSwitcher is null here; for the HWPTT device
        // type the volume keys adjust the music stream.
        if (pttDeviceSwitcher.getCurrentPttDeviceType() == PttDeviceSwitcher.PttDeviceType.HWPTT) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        // After recreation the FragmentManager restores the earlier fragment, so a new one is
        // added only on first creation, which avoids stacking duplicates.
        if (fragment == null) {
            fragment = createFragment();
            fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    protected abstract Fragment createFragment();
}
