/*
 * Dagger factory behind the module's provider method. It stores the module and the five dependency
 * providers. Each get call fetches one value from every provider, passes them to
 * getSetupActivityActionHandlers and checks that the result is not null.
 */
package com.telnetec.obiwan.presenters.setup;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;
import com.telnetec.obiwan.frameworks.StateManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Unscoped: get never caches, so every call yields whatever the module method builds at that
 * moment.
 */
public final class SetupActivityActionHandlerModule_GetSetupActivityActionHandlersFactory implements Factory<SetupActivityActionHandlers> {
  private final SetupActivityActionHandlerModule module;
  private final Provider<SharedPreferences> sharedPreferencesProvider;
  private final Provider<StateManager> stateManagerProvider;
  private final Provider<Resources> resourcesProvider;
  private final Provider<BluetoothCoordinator> bluetoothCoordinatorProvider;
  private final Provider<Analytics> analyticsProvider;

  public SetupActivityActionHandlerModule_GetSetupActivityActionHandlersFactory(SetupActivityActionHandlerModule module, Provider<SharedPreferences> sharedPreferencesProvider, Provider<StateManager> stateManagerProvider, Provider<Resources> resourcesProvider, Provider<BluetoothCoordinator> bluetoothCoordinatorProvider, Provider<Analytics> analyticsProvider) {
    // Enforced only when assertions are enabled; otherwise a null argument is stored and fails on
    // the first get.
    assert module != null;
    this.module = module;
    assert sharedPreferencesProvider != null;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    assert stateManagerProvider != null;
    this.stateManagerProvider = stateManagerProvider;
    assert resourcesProvider != null;
    this.resourcesProvider = resourcesProvider;
    assert bluetoothCoordinatorProvider != null;
    this.bluetoothCoordinatorProvider = bluetoothCoordinatorProvider;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public SetupActivityActionHandlers get() {
    // Providers are read in parameter order, so a provider that throws stops the later ones from
    // being asked. A null from the module method becomes a NullPointerException carrying the
    // message below.
    return Preconditions.checkNotNull(
        module.getSetupActivityActionHandlers(sharedPreferencesProvider.get(), stateManagerProvider.get(), resourcesProvider.get(), bluetoothCoordinatorProvider.get(), analyticsProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Builds the same factory as the constructor; the module passed here is the one every get call
   * uses.
   */
  public static Factory<SetupActivityActionHandlers> create(SetupActivityActionHandlerModule module, Provider<SharedPreferences> sharedPreferencesProvider, Provider<StateManager> stateManagerProvider, Provider<Resources> resourcesProvider, Provider<BluetoothCoordinator> bluetoothCoordinatorProvider, Provider<Analytics> analyticsProvider) {
    return new SetupActivityActionHandlerModule_GetSetupActivityActionHandlersFactory(module, sharedPreferencesProvider, stateManagerProvider, resourcesProvider, bluetoothCoordinatorProvider, analyticsProvider);
  }
}
