/*
 * Bindable model for the power-on screen, exposing the setup action handlers given at construction
 * and a flag for the ring animation.
 */
package com.telnetec.obiwan.views.setup;

import android.databinding.BaseObservable;

import com.telnetec.obiwan.presenters.setup.SetupActivityActionHandlers;

/**
 * The view model for the power on fragment
 */
public class PowerOnViewModel extends BaseObservable {

    private SetupActivityActionHandlers actionHandlers;
    /**
     * There is no setter here, so isAnimateRing always returns true.
     */
    private boolean animateRing = true;

    PowerOnViewModel(SetupActivityActionHandlers actionHandlers) {
        super();
        this.actionHandlers = actionHandlers;
    }

    public boolean isAnimateRing() {
        return this.animateRing;
    }

    public SetupActivityActionHandlers getActionHandlers() {
        return actionHandlers;
    }

}
