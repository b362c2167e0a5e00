/*
 * Yields a LocationCoordinator on each get() by passing the Context from its provider to
 * MainModule.provideLocationCoordinator. The constructor only stores the module and provider.
 */
package com.telnetec.obiwan.coordinator;

import android.content.Context;

import com.telnetec.obiwan.coordinator.location.LocationCoordinator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_ProvideLocationCoordinatorFactory implements Factory<LocationCoordinator> {
    private final MainModule module;
    private final Provider<Context> contextProvider;

    public MainModule_ProvideLocationCoordinatorFactory(MainModule module, Provider<Context> contextProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public LocationCoordinator get() {
        // Builds a new coordinator on every call; a null from the module throws a
        // NullPointerException carrying the given message.
        return Preconditions.checkNotNull(module.provideLocationCoordinator(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<LocationCoordinator> create(MainModule module, Provider<Context> contextProvider) {
        return new MainModule_ProvideLocationCoordinatorFactory(module, contextProvider);
    }

}
