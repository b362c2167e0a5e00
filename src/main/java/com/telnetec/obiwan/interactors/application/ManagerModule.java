/*
 * Supplies the application's StateManager and builds the account manager and the input method
 * manager from collaborators handed in by the caller. The StateManager is fixed at construction
 * and shared, and getStateManager hands back that same object on every call.
 */
package com.telnetec.obiwan.interactors.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.inputmethod.InputMethodManager;

import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.coordinator.user.UserCoordinator;
import com.telnetec.obiwan.frameworks.StateManager;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.frameworks.gcm.GcmUtil;
import com.telnetec.obiwan.frameworks.util.CredsUtil;

/**
 * Module for managing various Obiwan helpers
 */
public class ManagerModule {

    private StateManager sm;


    public ManagerModule(StateManager sm) {
        this.sm = sm;
    }

    /**
     * Get StateManager for Obiwan.
     *
     * @return StateManager for Obiwan.
     */
    public StateManager getStateManager() {
        return sm;
    }


    /**
     * Creates the manager for TelneTec accounts.
     */
    public OBAccountManager getOBAccountManager(Context context, CredsUtil util,
                                                GcmUtil gcm, StateManager stateManager,
                                                SharedPreferences prefs, TelneTecApi api,
                                                UserCoordinator userCoordinator,
                                                Analytics analytics) {

        // The arguments are reordered for the constructor, which takes context, state manager,
        // API, preferences, credentials, GCM, user coordinator and analytics. The state manager
        // passed on is the stateManager parameter, not the sm field.
        return new OBAccountManager(context, stateManager, api, prefs,
                util, gcm, userCoordinator, analytics);
    }

    InputMethodManager getInputMethodManager(Application app) {
        // getSystemService returns Object, hence the cast.
        return (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

}
