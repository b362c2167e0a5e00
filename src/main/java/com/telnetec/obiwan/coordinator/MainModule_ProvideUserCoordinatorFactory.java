/*
 * Provides the UserCoordinator and wires it to location, the TelneTec API, the ApiCoordinator, the
 * RxBus event bus and LocalStorage. Those five dependencies come from providers captured at
 * construction. Each get() resolves them and passes them to MainModule.provideUserCoordinator,
 * rejecting a null result. LocalStorage is also the interface that SharedPreferencesLocalStorage
 * implements.
 */
package com.telnetec.obiwan.coordinator;

import com.telnetec.obiwan.api.ApiCoordinator;
import com.telnetec.obiwan.coordinator.eventbus.RxBus;
import com.telnetec.obiwan.coordinator.location.LocationCoordinator;
import com.telnetec.obiwan.coordinator.user.UserCoordinator;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_ProvideUserCoordinatorFactory implements Factory<UserCoordinator> {
  private final MainModule module;
  private final Provider<LocationCoordinator> locationCoordinatorProvider;
  private final Provider<TelneTecApi> telneTecApiProvider;
  private final Provider<ApiCoordinator> apiCoordinatorProvider;
  private final Provider<RxBus> rxBusProvider;
  private final Provider<LocalStorage> localStorageProvider;

  /**
   * Only stores the module and providers and resolves nothing, so building this factory creates no
   * dependencies until get() runs. The asserts check for non-null only when assertions are
   * enabled.
   */
  public MainModule_ProvideUserCoordinatorFactory(MainModule module,
                                                  Provider<LocationCoordinator> locationCoordinatorProvider,
                                                  Provider<TelneTecApi> telneTecApiProvider,
                                                  Provider<ApiCoordinator> apiCoordinatorProvider,
                                                  Provider<RxBus> rxBusProvider,
                                                  Provider<LocalStorage> localStorageProvider) {
    assert module != null;
    this.module = module;
    assert locationCoordinatorProvider != null;
    this.locationCoordinatorProvider = locationCoordinatorProvider;
    assert telneTecApiProvider != null;
    this.telneTecApiProvider = telneTecApiProvider;
    assert apiCoordinatorProvider != null;
    this.apiCoordinatorProvider = apiCoordinatorProvider;
    assert rxBusProvider != null;
    this.rxBusProvider = rxBusProvider;
    assert localStorageProvider != null;
    this.localStorageProvider = localStorageProvider;
  }

  @Override
  public UserCoordinator get() {
    // Resolution follows the argument order: location, API, API coordinator, bus, then storage. A
    // provider that throws aborts the call before later ones run. A null coordinator from the
    // module throws NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideUserCoordinator(locationCoordinatorProvider.get(),
                                      telneTecApiProvider.get(),
                                      apiCoordinatorProvider.get(),
                                      rxBusProvider.get(),
                                      localStorageProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Does the same as the constructor but is typed as Factory<UserCoordinator>, which hides the
   * concrete class from callers that only need get().
   */
  public static Factory<UserCoordinator> create(MainModule module,
                                                Provider<LocationCoordinator> locationCoordinatorProvider,
                                                Provider<TelneTecApi> telneTecApiProvider,
                                                Provider<ApiCoordinator> apiCoordinatorProvider,
                                                Provider<RxBus> rxBusProvider,
                                                Provider<LocalStorage> localStorageProvider) {
    return new MainModule_ProvideUserCoordinatorFactory(module,
                                                        locationCoordinatorProvider,
                                                        telneTecApiProvider,
                                                        apiCoordinatorProvider,
                                                        rxBusProvider,
                                                        localStorageProvider);
  }
}
