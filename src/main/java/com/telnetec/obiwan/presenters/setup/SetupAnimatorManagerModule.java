/*
 * Provides a new, unscoped SetupAnimatorManager each time one is injected.
 */
package com.telnetec.obiwan.presenters.setup;

import dagger.Module;
import dagger.Provides;

@Module
public class SetupAnimatorManagerModule {

    @Provides
    SetupAnimatorManager getSetupAnimatorManager() {
        return new SetupAnimatorManager();
    }
}
