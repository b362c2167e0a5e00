/*
 * Hosts ContactsFragment and carries out its navigation requests: it opens PairingActivity or
 * IntroActivity, or closes itself. Back goes to the fragment first.
 */
package com.telnetec.obiwan.venus.contacts;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.venus.SingleFragmentActivity;
import com.telnetec.obiwan.venus.intro.IntroActivity;
import com.telnetec.obiwan.venus.pairing.PairingActivity;

public class ContactsActivity extends SingleFragmentActivity implements ContactsFragment.ContactsFragmentListener {
    @Override
    protected Fragment createFragment() {
        return ContactsFragment.newInstance();
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The cast assumes the container holds a ContactsFragment; default Back handling runs when
        // there is no fragment, or when the fragment does not consume the event.
        if (currentFragment == null || !((ContactsFragment) currentFragment).onBackPressed()) {
            // if event was not consumed by the fragment, call default on back pressed handler
            super.onBackPressed();
        }
    }

    @Override
    public void showPairingActivity() {
        Intent intent = new Intent(this, PairingActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void showIntroActivity() {
        Intent intent = new Intent(this, IntroActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    public void exit() {
        // Calls the superclass handler directly and skips the override above, which would
        // otherwise hand Back to the fragment and reopen the exit dialog.
        super.onBackPressed();
    }
}
