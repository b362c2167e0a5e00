/*
 * Dagger module that builds SetupActivityActionHandlers from five injected dependencies: shared
 * preferences, state manager, resources, Bluetooth coordinator and analytics.
 */
package com.telnetec.obiwan.presenters.setup;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;
import com.telnetec.obiwan.frameworks.StateManager;

import dagger.Module;
import dagger.Provides;

/**
 * Provides the setup screens' action handlers.
 */
@Module
public class SetupActivityActionHandlerModule {

    /**
     * Has no scope annotation, so each request for the handlers builds a new instance. Returning
     * null is not allowed; the factory checks the result.
     */
    @Provides
    SetupActivityActionHandlers getSetupActivityActionHandlers(SharedPreferences sharedPreferences,
                                                               StateManager stateManager,
                                                               Resources resources,
                                                               BluetoothCoordinator bluetoothCoordinator,
                                                               Analytics analytics) {
        return new SetupActivityActionHandlers(sharedPreferences, stateManager, resources,
                bluetoothCoordinator, analytics);
    }
}
