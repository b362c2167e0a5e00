/*
 * Supplies a PttCoordinator to the injection graph by resolving a PttDeviceSwitcher, an Android
 * Context and an RxBus from their providers and passing them to MainModule.providePttCoordinator.
 * The module and the three providers are fixed at construction, and each get() resolves them again
 * in that order before delegating.
 */
package com.telnetec.obiwan.coordinator;

import android.content.Context;

import com.telnetec.obiwan.PttCoordinator;
import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.coordinator.eventbus.RxBus;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_ProvidePttCoordinatorFactory implements Factory<PttCoordinator> {
  private final MainModule module;
  private final Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider;
  private final Provider<Context> contextProvider;
  private final Provider<RxBus> rxBusProvider;

  public MainModule_ProvidePttCoordinatorFactory(MainModule module,
      Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider,
      Provider<Context> contextProvider,
      Provider<RxBus> rxBusProvider) {
    // These asserts run only when the JVM has assertions enabled; otherwise a null argument is
    // stored and surfaces later as a NullPointerException in get().
    assert module != null;
    this.module = module;
    assert pttDeviceSwitcherProvider != null;
    this.pttDeviceSwitcherProvider = pttDeviceSwitcherProvider;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert rxBusProvider != null;
    this.rxBusProvider = rxBusProvider;
  }

  @Override
  public PttCoordinator get() {
    // A null return from the module method becomes a NullPointerException here instead of reaching
    // the caller.
    return Preconditions.checkNotNull(module.providePttCoordinator(pttDeviceSwitcherProvider.get(), contextProvider.get(),
            rxBusProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PttCoordinator> create(MainModule module,
      Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider, Provider<Context> contextProvider,
      Provider<RxBus> rxBusProvider) {
    return new MainModule_ProvidePttCoordinatorFactory(module, pttDeviceSwitcherProvider, contextProvider, rxBusProvider);
  }
}
