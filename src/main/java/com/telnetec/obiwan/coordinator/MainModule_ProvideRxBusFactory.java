/*
 * Dagger factory that provides the RxBus from MainModule.provideRxBus. It fails with a
 * NullPointerException if the module returns null. Each get call asks the module again, so whether
 * callers share one bus depends on provideRxBus.
 */
package com.telnetec.obiwan.coordinator;

import com.telnetec.obiwan.coordinator.eventbus.RxBus;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MainModule_ProvideRxBusFactory implements Factory<RxBus> {
  private final MainModule module;

  public MainModule_ProvideRxBusFactory(MainModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public RxBus get() {
    return Preconditions.checkNotNull(
        module.provideRxBus(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<RxBus> create(MainModule module) {
    return new MainModule_ProvideRxBusFactory(module);
  }
}
