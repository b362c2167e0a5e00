/*
 * Adapts AppModule.provideLegacyEventWrapper to Dagger's Factory interface. The factory holds the
 * module plus one Provider per method argument. Each get() pulls a context, a Bluetooth
 * coordinator and a PTT device switcher from those providers, passes them to the module in that
 * order and null-checks the result. Nothing is cached here, and the module builds with new, so
 * every get() yields a separate LegacyEventWrapper.
 */
package com.telnetec.obiwan.interactors.application;

import android.content.Context;

import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;
import com.telnetec.obiwan.coordinator.LegacyEventWrapper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideLegacyEventWrapperFactory implements Factory<LegacyEventWrapper> {
  private final AppModule module;
  private final Provider<Context> contextProvider;
  private final Provider<BluetoothCoordinator> bluetoothCoordinatorProvider;
  private final Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider;

  public AppModule_ProvideLegacyEventWrapperFactory(AppModule module, Provider<Context> contextProvider, Provider<BluetoothCoordinator> bluetoothCoordinatorProvider, Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider) {  
    // These asserts run only when the JVM has assertions enabled. Without them a null module or
    // provider is stored, and it fails later with a NullPointerException inside get().
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert bluetoothCoordinatorProvider != null;
    this.bluetoothCoordinatorProvider = bluetoothCoordinatorProvider;
    assert pttDeviceSwitcherProvider != null;
    this.pttDeviceSwitcherProvider = pttDeviceSwitcherProvider;
  }

  @Override
  public LegacyEventWrapper get() {  
    return Preconditions.checkNotNull(
        module.provideLegacyEventWrapper(contextProvider.get(), bluetoothCoordinatorProvider.get(), pttDeviceSwitcherProvider.get()), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LegacyEventWrapper> create(AppModule module, Provider<Context> contextProvider, Provider<BluetoothCoordinator> bluetoothCoordinatorProvider, Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider) {  
    return new AppModule_ProvideLegacyEventWrapperFactory(module, contextProvider, bluetoothCoordinatorProvider, pttDeviceSwitcherProvider);
  }
}
