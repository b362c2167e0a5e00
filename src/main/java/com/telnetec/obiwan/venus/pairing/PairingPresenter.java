/*
 * Turns pairing-screen clicks into view calls: no-lights shows the reset dialog, logout shows the
 * intro activity, and help shows help. Each handler checks the nullable view, which onDestroyView
 * clears, so events after destruction do nothing.
 */
package com.telnetec.obiwan.venus.pairing;

import android.support.annotation.Nullable;

public class PairingPresenter implements PairingContract.Presenter {

    @Nullable
    private PairingContract.View view;

    public PairingPresenter(PairingContract.View view) {
        this.view = view;
        // Registering here is how the fragment gets its presenter.
        view.setPresenter(this);
    }

    @Override
    public void onDestroyView() {
        this.view = null;
    }

    @Override
    public boolean onBackPressed() {
        if (view != null) {
        }
        return false;
    }

    @Override
    public void onNoLightsClicked() {
        if (view != null) {
            view.showResetDialog();
        }
    }

    @Override
    public void onLogoutClicked() {
        if (view != null) {
            view.showIntroActivity();
        }
    }

    @Override
    public void onHelpClicked() {
        if (view != null) {
            view.showHelp();
        }
    }
}
