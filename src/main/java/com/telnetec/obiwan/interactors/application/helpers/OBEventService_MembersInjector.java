/*
 * Copies eight dependencies into an OBEventService. The constructor, or the static create factory
 * that wraps it, stores one Provider per target field. injectMembers then calls each provider's
 * get once and writes the result straight into the matching field of the given service. The fields
 * are assigned directly rather than through setters, so they must stay visible to this package,
 * and renaming or removing one on OBEventService means changing the matching line here. The
 * injector keeps no per-service state, so one injector can fill any number of services.
 */
package com.telnetec.obiwan.interactors.application.helpers;

import com.telnetec.obiwan.PttCoordinator;
import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;
import com.telnetec.obiwan.coordinator.AccessoryCoordinator;
import com.telnetec.obiwan.coordinator.GroupsCoordinator;
import com.telnetec.obiwan.coordinator.user.UserCoordinator;
import com.telnetec.obiwan.frameworks.util.PhoneUtil;
import com.squareup.okhttp.OkHttpClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class OBEventService_MembersInjector implements MembersInjector<OBEventService> {
  /**
   * One provider per injected field, and each is asked again on every injectMembers call. Whether
   * services share an instance is up to the provider, not to this class.
   */
  private final Provider<AccessoryCoordinator> accessoryCoordinatorProvider;
  private final Provider<BluetoothCoordinator> bluetoothCoordinatorProvider;
  private final Provider<OkHttpClient> okHttpClientProvider;
  private final Provider<GroupsCoordinator> groupsCoordinatorProvider;
  private final Provider<UserCoordinator> userCoordinatorProvider;
  private final Provider<PttCoordinator> pttCoordinatorProvider;
  private final Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider;
  private final Provider<PhoneUtil> phoneUtilProvider;

  public OBEventService_MembersInjector(
      Provider<AccessoryCoordinator> accessoryCoordinatorProvider,
      Provider<BluetoothCoordinator> bluetoothCoordinatorProvider,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<GroupsCoordinator> groupsCoordinatorProvider,
      Provider<UserCoordinator> userCoordinatorProvider,
      Provider<PttCoordinator> pttCoordinatorProvider,
      Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider,
      Provider<PhoneUtil> phoneUtilProvider) {
    // These asserts only fire when Java assertions are enabled. Otherwise a null provider is
    // stored and surfaces as a NullPointerException at the first injectMembers call.
    assert accessoryCoordinatorProvider != null;
    this.accessoryCoordinatorProvider = accessoryCoordinatorProvider;
    assert bluetoothCoordinatorProvider != null;
    this.bluetoothCoordinatorProvider = bluetoothCoordinatorProvider;
    assert okHttpClientProvider != null;
    this.okHttpClientProvider = okHttpClientProvider;
    assert groupsCoordinatorProvider != null;
    this.groupsCoordinatorProvider = groupsCoordinatorProvider;
    assert userCoordinatorProvider != null;
    this.userCoordinatorProvider = userCoordinatorProvider;
    assert pttCoordinatorProvider != null;
    this.pttCoordinatorProvider = pttCoordinatorProvider;
    assert pttDeviceSwitcherProvider != null;
    this.pttDeviceSwitcherProvider = pttDeviceSwitcherProvider;
    assert phoneUtilProvider != null;
    this.phoneUtilProvider = phoneUtilProvider;
  }

  /**
   * Returns the same injector the constructor builds, typed as the MembersInjector interface.
   */
  public static MembersInjector<OBEventService> create(
      Provider<AccessoryCoordinator> accessoryCoordinatorProvider,
      Provider<BluetoothCoordinator> bluetoothCoordinatorProvider,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<GroupsCoordinator> groupsCoordinatorProvider,
      Provider<UserCoordinator> userCoordinatorProvider,
      Provider<PttCoordinator> pttCoordinatorProvider,
      Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider,
      Provider<PhoneUtil> phoneUtilProvider) {
    return new OBEventService_MembersInjector(accessoryCoordinatorProvider, bluetoothCoordinatorProvider, okHttpClientProvider, groupsCoordinatorProvider, userCoordinatorProvider, pttCoordinatorProvider, pttDeviceSwitcherProvider, phoneUtilProvider);
  }

  @Override
  public void injectMembers(OBEventService instance) {
    // Checked first so that a null target fails before any provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Providers are called in this order. If one throws, the fields above keep their new values
    // and the fields below stay as they were.
    instance.accessoryCoordinator = accessoryCoordinatorProvider.get();
    instance.bluetoothCoordinator = bluetoothCoordinatorProvider.get();
    instance.okHttpClient = okHttpClientProvider.get();
    instance.groupsCoordinator = groupsCoordinatorProvider.get();
    instance.userCoordinator = userCoordinatorProvider.get();
    instance.pttCoordinator = pttCoordinatorProvider.get();
    instance.pttDeviceSwitcher = pttDeviceSwitcherProvider.get();
    instance.phoneUtil = phoneUtilProvider.get();
  }
}
