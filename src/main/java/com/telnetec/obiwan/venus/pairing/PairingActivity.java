/*
 * Hosts the pairing fragment and, when that fragment asks for the intro, opens IntroActivity with
 * a fade and closes itself.
 */
package com.telnetec.obiwan.venus.pairing;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.telnetec.obiwan.venus.SingleFragmentActivity;
import com.telnetec.obiwan.venus.intro.IntroActivity;

public class PairingActivity extends SingleFragmentActivity implements PairingFragment.PairingFragmentListener {
    @Override
    protected Fragment createFragment() {
        return PairingFragment.newInstance();
    }

    @Override
    public void showIntroActivity() {
        Intent intent = new Intent(this, IntroActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing after the start means Back from the intro does not return to pairing.
        finish();
    }
}
