/*
 * Dagger factory that hands out SetupAnimatorManager by calling the module's provider on every
 * get(), so each call yields a new instance. It rejects a null result with the message shown.
 */
package com.telnetec.obiwan.presenters.setup;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SetupAnimatorManagerModule_GetSetupAnimatorManagerFactory
    implements Factory<SetupAnimatorManager> {
  private final SetupAnimatorManagerModule module;

  public SetupAnimatorManagerModule_GetSetupAnimatorManagerFactory(
      SetupAnimatorManagerModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public SetupAnimatorManager get() {
    return Preconditions.checkNotNull(
        module.getSetupAnimatorManager(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point that wraps the module; nothing is cached between calls.
   */
  public static Factory<SetupAnimatorManager> create(SetupAnimatorManagerModule module) {
    return new SetupAnimatorManagerModule_GetSetupAnimatorManagerFactory(module);
  }
}
