/*
 * Dagger MembersInjector for OrionAccessoryActivity2. The constructor, or create, stores one
 * provider per dependency. injectMembers then pulls the accessory, Bluetooth and user coordinators
 * and analytics from those providers into the activity's fields. The fields stay unset until
 * injectMembers has run on the instance.
 */
package com.telnetec.obiwan.presenters.preferences;

import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;
import com.telnetec.obiwan.coordinator.AccessoryCoordinator;
import com.telnetec.obiwan.coordinator.user.UserCoordinator;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class OrionAccessoryActivity2_MembersInjector implements MembersInjector<OrionAccessoryActivity2> {
  private final Provider<AccessoryCoordinator> accessoryCoordinatorProvider;
  private final Provider<BluetoothCoordinator> bluetoothCoordinatorProvider;
  private final Provider<UserCoordinator> userCoordinatorProvider;
  private final Provider<Analytics> analyticsProvider;

  public OrionAccessoryActivity2_MembersInjector(
      Provider<AccessoryCoordinator> accessoryCoordinatorProvider,
      Provider<BluetoothCoordinator> bluetoothCoordinatorProvider,
      Provider<UserCoordinator> userCoordinatorProvider,
      Provider<Analytics> analyticsProvider) {
    // Null checks that run only when JVM assertions are enabled; without them, a null provider
    // surfaces as a NullPointerException in injectMembers.
    assert accessoryCoordinatorProvider != null;
    this.accessoryCoordinatorProvider = accessoryCoordinatorProvider;
    assert bluetoothCoordinatorProvider != null;
    this.bluetoothCoordinatorProvider = bluetoothCoordinatorProvider;
    assert userCoordinatorProvider != null;
    this.userCoordinatorProvider = userCoordinatorProvider;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
  }

  /**
   * Static factory equivalent to the constructor, for callers that build the injector through
   * create.
   */
  public static MembersInjector<OrionAccessoryActivity2> create(
      Provider<AccessoryCoordinator> accessoryCoordinatorProvider,
      Provider<BluetoothCoordinator> bluetoothCoordinatorProvider,
      Provider<UserCoordinator> userCoordinatorProvider,
      Provider<Analytics> analyticsProvider) {
    return new OrionAccessoryActivity2_MembersInjector(
        accessoryCoordinatorProvider, bluetoothCoordinatorProvider, userCoordinatorProvider, analyticsProvider);
  }

  @Override
  public void injectMembers(OrionAccessoryActivity2 instance) {
    // A null target fails fast with a clear message before any provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get is called on each injection, so injecting two activities asks each provider twice;
    // whether they receive the same instance depends on the provider.
    instance.accessoryCoordinator = accessoryCoordinatorProvider.get();
    instance.bluetoothCoordinator = bluetoothCoordinatorProvider.get();
    instance.userCoordinator = userCoordinatorProvider.get();
    instance.analytics = analyticsProvider.get();
  }
}
