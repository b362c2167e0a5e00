/*
 * Maps each contacts-screen action to a view call: Connect and Skip lead to pairing, Logout to
 * intro, and Back to the exit dialog. It does nothing once the view reference has been cleared.
 */
package com.telnetec.obiwan.venus.contacts;

public class ContactsPresenter implements ContactsContract.Presenter {

    private ContactsContract.View view;

    /**
     * Registers itself with the view at construction, so the view's setPresenter runs before this
     * constructor returns.
     */
    public ContactsPresenter(ContactsContract.View view) {
        this.view = view;
        this.view.setPresenter(this);
    }

    @Override
    public void onDestroyView() {
        view = null;
    }

    @Override
    public boolean onBackPressed() {
        if (view != null) {
            view.showExitDialog();
            return true;
        }
        return false;
    }

    @Override
    public void onConnectClicked() {
        if (view != null) {
            view.showPairingActivity();
        }
    }

    @Override
    public void onSkipClicked() {
        if (view != null) {
            view.showPairingActivity();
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

    }

    @Override
    public void onExitClicked() {
        if (view != null) {
            view.exit();
        }
    }
}
