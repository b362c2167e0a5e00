/*
 * Builds a GroupsCoordinator on each get() by resolving the ApiCoordinator, LocalStorage and RxBus
 * providers and calling MainModule.provideGroupsCoordinator. The constructor only stores the
 * module and providers. A null result is rejected by checkNotNull with a NullPointerException.
 */
package com.telnetec.obiwan.coordinator;

import com.telnetec.obiwan.api.ApiCoordinator;
import com.telnetec.obiwan.coordinator.eventbus.RxBus;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_ProvideGroupsCoordinatorFactory implements Factory<GroupsCoordinator> {
    private final MainModule module;
    private final Provider<ApiCoordinator> apiCoordinatorProvider;
    private final Provider<LocalStorage> localStorageProvider;
    private final Provider<RxBus> rxBusProvider;

    public MainModule_ProvideGroupsCoordinatorFactory(MainModule module,
            Provider<ApiCoordinator> apiCoordinatorProvider,
            Provider<LocalStorage> localStorageProvider,
            Provider<RxBus> rxBusProvider) {
        // Like the other factories, these checks take effect only when assertions are enabled.
        assert module != null;
        this.module = module;
        assert apiCoordinatorProvider != null;
        this.apiCoordinatorProvider = apiCoordinatorProvider;
        assert localStorageProvider != null;
        this.localStorageProvider = localStorageProvider;
        assert rxBusProvider != null;
        this.rxBusProvider = rxBusProvider;
    }

    @Override
    public GroupsCoordinator get() {
        return Preconditions.checkNotNull(
                module.provideGroupsCoordinator(apiCoordinatorProvider.get(), localStorageProvider.get(), rxBusProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Static shortcut for the constructor.
     */
    public static Factory<GroupsCoordinator> create(MainModule module,
            Provider<ApiCoordinator> apiCoordinatorProvider,
            Provider<LocalStorage> localStorageProvider,
            Provider<RxBus> rxBusProvider) {
        return new MainModule_ProvideGroupsCoordinatorFactory(module, apiCoordinatorProvider, localStorageProvider, rxBusProvider);
    }
}
