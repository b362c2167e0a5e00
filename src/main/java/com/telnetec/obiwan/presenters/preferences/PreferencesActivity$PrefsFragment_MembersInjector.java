/*
 * Fills the four injected coordinator and switcher fields of a PrefsFragment from Dagger
 * providers. The providers are captured once at construction, either directly or through the
 * static create factory. Each injectMembers call asks every provider for a value at that moment.
 * Whether the fragment shares instances with other objects therefore depends on how each provider
 * is bound.
 */
package com.telnetec.obiwan.presenters.preferences;

import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.coordinator.AccessoryCoordinator;
import com.telnetec.obiwan.coordinator.location.LocationCoordinator;
import com.telnetec.obiwan.coordinator.user.UserCoordinator;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PreferencesActivity$PrefsFragment_MembersInjector implements MembersInjector<PreferencesActivity.PrefsFragment> {
  private final Provider<AccessoryCoordinator> accessoryCoordinatorProvider;
  private final Provider<LocationCoordinator> locationCoordinatorProvider;
  private final Provider<UserCoordinator> userCoordinatorProvider;
  private final Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider;

  public PreferencesActivity$PrefsFragment_MembersInjector(
      Provider<AccessoryCoordinator> accessoryCoordinatorProvider, 
      Provider<LocationCoordinator> locationCoordinatorProvider, 
      Provider<UserCoordinator> userCoordinatorProvider, 
      Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider) {  
    // These checks run only when the JVM has assertions enabled; with them off, a null provider is
    // stored as is.
    assert accessoryCoordinatorProvider != null;
    this.accessoryCoordinatorProvider = accessoryCoordinatorProvider;  
    assert locationCoordinatorProvider != null;
    this.locationCoordinatorProvider = locationCoordinatorProvider;  
    assert userCoordinatorProvider != null;
    this.userCoordinatorProvider = userCoordinatorProvider;  
    assert pttDeviceSwitcherProvider != null;
    this.pttDeviceSwitcherProvider = pttDeviceSwitcherProvider;  
  }

  /**
   * Static factory that forwards its four providers to the constructor in the same order.
   */
  public static MembersInjector<PreferencesActivity.PrefsFragment> create(
      Provider<AccessoryCoordinator> accessoryCoordinatorProvider, 
      Provider<LocationCoordinator> locationCoordinatorProvider, 
      Provider<UserCoordinator> userCoordinatorProvider, 
      Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider) {  
      return new PreferencesActivity$PrefsFragment_MembersInjector(
      accessoryCoordinatorProvider, 
      locationCoordinatorProvider, 
      userCoordinatorProvider, 
      pttDeviceSwitcherProvider);
  }

  @Override
  public void injectMembers(PreferencesActivity.PrefsFragment instance) {
    // A null target is rejected with a NullPointerException before any provider is queried.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are assigned in declaration order; each get() may create a new instance or return a
    // cached one, depending on the provider's binding.
    instance.accessoryCoordinator = accessoryCoordinatorProvider.get();
    instance.locationCoordinator = locationCoordinatorProvider.get();
    instance.userCoordinator = userCoordinatorProvider.get();
    instance.pttDeviceSwitcher = pttDeviceSwitcherProvider.get();
  }
}
