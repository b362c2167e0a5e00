package com.telnetec.obiwan.venus.contacts;

import com.telnetec.obiwan.venus.BasePresenter;
import com.telnetec.obiwan.venus.BaseView;

/**
 * The fragment implements View and ContactsPresenter implements Presenter.
 */
interface ContactsContract {

    interface View extends BaseView<Presenter> {
        /**
         * Show IntroActivity (when user wants to go back to login or register)
         */
        void showIntroActivity();

        /**
         * Show PairingActivity. Called when Connect PTT button clicked or Skip button clicked.
         */
        void showPairingActivity();

        /**
         * Displays dialog that asks user if it wants to Exit app (e.g. on Back button press)
         */
        void showExitDialog();

        /**
         * Finish the activity and exit
         */
        void exit();
    }

    /**
     * Every View call made by ContactsPresenter is guarded on the view being set. After
     * onDestroyView these handlers do nothing.
     */
    interface Presenter extends BasePresenter<View> {
        /**
         * Handle Connect PTT button click
         */
        void onConnectClicked();

        /**
         * Handle Skip for now button clicked
         */
        void onSkipClicked();

        /**
         * Handle Logout button clicked
         */
        void onLogoutClicked();

        /**
         * Handle Help button clicked (TODO)
         */
        void onHelpClicked();

        /**
         * Handle exit confirmed in the exit dialog. The app exits.
         */
        void onExitClicked();
    }
}
