/*
 * Yields a LocalStorage on each get() by passing the Context from its provider to
 * MainModule.provideLocalStorage. A null result is rejected with the message below.
 */
package com.telnetec.obiwan.coordinator;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_ProvideLocalStorageFactory implements Factory<LocalStorage> {
    private final MainModule module;
    private final Provider<Context> contextProvider;

    public MainModule_ProvideLocalStorageFactory(MainModule module,
            Provider<Context> contextProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public LocalStorage get() {
        // The context is fetched on every call, not at construction, and each call builds a new
        // storage object through the module.
        return Preconditions.checkNotNull(
                module.provideLocalStorage(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<LocalStorage> create(MainModule module, Provider<Context> contextProvider) {
        return new MainModule_ProvideLocalStorageFactory(module, contextProvider);
    }
}
