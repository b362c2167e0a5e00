/*
 * Builds a PhoneUtil on demand for the injection graph from an AccessoryCoordinator and a
 * PttDeviceSwitcher, handing both to MainModule.providePhoneUtil. The constructor or create stores
 * the module and providers once, and every get() resolves both providers again before delegating.
 */
package com.telnetec.obiwan.coordinator;

import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.frameworks.util.PhoneUtil;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_ProvidePhoneUtilFactory implements Factory<PhoneUtil> {
  private final MainModule module;
  private final Provider<AccessoryCoordinator> accessoryCoordinatorProvider;
  private final Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider;

  public MainModule_ProvidePhoneUtilFactory(MainModule module,
      Provider<AccessoryCoordinator> accessoryCoordinatorProvider,
      Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider) {
    assert module != null;
    this.module = module;
    assert accessoryCoordinatorProvider != null;
    this.accessoryCoordinatorProvider = accessoryCoordinatorProvider;
    assert pttDeviceSwitcherProvider != null;
    this.pttDeviceSwitcherProvider = pttDeviceSwitcherProvider;
  }

  @Override
  public PhoneUtil get() {
    // Java evaluates the arguments left to right, so the coordinator is resolved before the
    // switcher; a null result throws NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.providePhoneUtil(accessoryCoordinatorProvider.get(), pttDeviceSwitcherProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PhoneUtil> create(MainModule module,
      Provider<AccessoryCoordinator> accessoryCoordinatorProvider,
      Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider) {
    return new MainModule_ProvidePhoneUtilFactory(module, accessoryCoordinatorProvider, pttDeviceSwitcherProvider);
  }
}
