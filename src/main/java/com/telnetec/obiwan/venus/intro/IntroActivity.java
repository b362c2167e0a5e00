package com.telnetec.obiwan.venus.intro;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.venus.SingleFragmentActivity;
import com.telnetec.obiwan.venus.contacts.ContactsActivity;

public class IntroActivity extends SingleFragmentActivity implements IntroFragment.IntroFragmentListener {
    @Override
    protected Fragment createFragment() {
        return IntroFragment.newInstance();
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The intro fragment steps back through its scenes first; only an unconsumed back press
        // leaves the screen.
        if (currentFragment == null || !((IntroFragment) currentFragment).onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void showContactsActivity() {
        Intent intent = new Intent(this, ContactsActivity.class);
        startActivity(intent);
        // Finishing removes the intro, so Back from contacts does not return to it.
        finish();
    }
}
