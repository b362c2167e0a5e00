/*
 * Declares the pairing screen's two sides: the view exposes things the screen can show, and the
 * presenter receives the user's click events.
 */
package com.telnetec.obiwan.venus.pairing;

import com.telnetec.obiwan.venus.BasePresenter;
import com.telnetec.obiwan.venus.BaseView;

interface PairingContract {

    interface View extends BaseView<Presenter> {
        void showIntroActivity();

        void showResetDialog();
        void showHelp();
    }

    interface Presenter extends BasePresenter<View> {
        void onNoLightsClicked();

        void onLogoutClicked();

        void onHelpClicked();
    }
}
