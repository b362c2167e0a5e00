/*
 * Singleton Dagger factory. Each get() asks the module for a new SetupFlowEscapement and throws
 * with the given message if the module returns null.
 */
package com.telnetec.obiwan.routers.setup;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public enum SetupFlowEscapementModule_GetSetupFlowRegisterFactory implements Factory<SetupFlowEscapement>{
  INSTANCE;

  @Override
  public SetupFlowEscapement get() {
    return Preconditions.checkNotNull(
        SetupFlowEscapementModule.getSetupFlowRegister(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SetupFlowEscapement> create() {
    return INSTANCE;
  }
}
