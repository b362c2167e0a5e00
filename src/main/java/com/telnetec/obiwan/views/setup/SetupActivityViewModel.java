/*
 * Bindable model holding which setup page the activity is showing, set at construction and changed
 * through setCurrentSetupPage.
 */
package com.telnetec.obiwan.views.setup;

import android.databinding.BaseObservable;

import com.telnetec.obiwan.routers.setup.SetupFlowEscapement;

/**
 * Model that is data bound to the setup activity
 */
public class SetupActivityViewModel extends BaseObservable {

    private SetupFlowEscapement.SetupPageEnum currentSetupPage;

    public SetupActivityViewModel(SetupFlowEscapement.SetupPageEnum currentSetupPage) {
        this.currentSetupPage = currentSetupPage;
    }

    public SetupFlowEscapement.SetupPageEnum getCurrentSetupPage() {
        return this.currentSetupPage;
    }

    /**
     * Stores the page and notifies bound views on every call, even when the same page is set
     * again.
     */
    public void setCurrentSetupPage(SetupFlowEscapement.SetupPageEnum currentVoyagerSetupPage) {
        this.currentSetupPage = currentVoyagerSetupPage;
        notifyPropertyChanged(8);
    }

}
