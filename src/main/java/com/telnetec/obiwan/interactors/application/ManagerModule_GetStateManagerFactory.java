/*
 * Exposes ManagerModule.getStateManager as a Dagger Factory. Because the module returns the
 * StateManager it was built with, each get() yields that one shared instance, or throws a
 * NullPointerException if the module was given null.
 */
package com.telnetec.obiwan.interactors.application;

import com.telnetec.obiwan.frameworks.StateManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ManagerModule_GetStateManagerFactory implements Factory<StateManager> {
  private final ManagerModule module;

  public ManagerModule_GetStateManagerFactory(ManagerModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public StateManager get() {  
    return Preconditions.checkNotNull(
        module.getStateManager(), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<StateManager> create(ManagerModule module) {  
    return new ManagerModule_GetStateManagerFactory(module);
  }
}
