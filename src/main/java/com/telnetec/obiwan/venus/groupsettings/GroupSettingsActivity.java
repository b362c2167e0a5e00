/*
 * Hosts GroupSettingsFragment, lets it handle Back first, and finishes with the result code it
 * supplies.
 */
package com.telnetec.obiwan.venus.groupsettings;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.venus.SingleFragmentActivity;

public class GroupSettingsActivity extends SingleFragmentActivity implements GroupSettingsFragment.GroupSettingsListener {
    @Override
    protected Fragment createFragment() {
        return GroupSettingsFragment.newInstance();
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Assumes the container holds a GroupSettingsFragment; default Back runs when it is absent
        // or does not consume the event.
        if (currentFragment == null || !((GroupSettingsFragment) currentFragment).onBackPressed()) {
            // if event was not consumed by the fragment, call default on back pressed handler
            super.onBackPressed();
        }
    }

    @Override
    public void exit(int result) {
        Intent returnIntent = new Intent();
        // The intent carries no extras, so a caller that started this activity for a result
        // receives only the code.
        setResult(result, returnIntent);
        finish();
    }
}
