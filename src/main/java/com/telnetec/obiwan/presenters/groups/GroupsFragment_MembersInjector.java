/*
 * Injects four dependencies into a GroupsFragment. Each Provider is captured once at construction,
 * and each injectMembers call pulls a value from every provider and assigns it straight to the
 * fragment's fields, so those fields must stay non-private and reachable from this package.
 */
package com.telnetec.obiwan.presenters.groups;

import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;
import com.telnetec.obiwan.coordinator.AccessoryCoordinator;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GroupsFragment_MembersInjector
    implements MembersInjector<GroupsFragment> {
  /**
   * Each provider is checked for non-null in the constructor and read only inside injectMembers.
   */
  private final Provider<AccessoryCoordinator> accessoryCoordinatorProvider;
  private final Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider;
  private final Provider<Analytics> analyticsProvider;
  private final Provider<BluetoothCoordinator> bluetoothCoordinatorProvider;

  public GroupsFragment_MembersInjector(
      Provider<AccessoryCoordinator> accessoryCoordinatorProvider,
      Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider,
      Provider<Analytics> analyticsProvider,
      Provider<BluetoothCoordinator> bluetoothCoordinatorProvider) {
    // The asserts run only when assertions are enabled; otherwise a null provider is stored and
    // the NullPointerException comes later, at get().
    assert accessoryCoordinatorProvider != null;
    this.accessoryCoordinatorProvider = accessoryCoordinatorProvider;
    assert pttDeviceSwitcherProvider != null;
    this.pttDeviceSwitcherProvider = pttDeviceSwitcherProvider;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
    assert bluetoothCoordinatorProvider != null;
    this.bluetoothCoordinatorProvider = bluetoothCoordinatorProvider;
  }

  /**
   * Static factory equivalent to the constructor, taking the providers in the same order.
   */
  public static MembersInjector<GroupsFragment> create(
      Provider<AccessoryCoordinator> accessoryCoordinatorProvider,
      Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider,
      Provider<Analytics> analyticsProvider,
      Provider<BluetoothCoordinator> bluetoothCoordinatorProvider) {
    return new GroupsFragment_MembersInjector(
        accessoryCoordinatorProvider, pttDeviceSwitcherProvider, analyticsProvider, bluetoothCoordinatorProvider);
  }

  @Override
  public void injectMembers(GroupsFragment instance) {
    // A null target is rejected before any provider is queried.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.accessoryCoordinator = accessoryCoordinatorProvider.get();
    instance.pttDeviceSwitcher = pttDeviceSwitcherProvider.get();
    instance.analytics = analyticsProvider.get();
    instance.bluetoothCoordinator = bluetoothCoordinatorProvider.get();
  }
}
