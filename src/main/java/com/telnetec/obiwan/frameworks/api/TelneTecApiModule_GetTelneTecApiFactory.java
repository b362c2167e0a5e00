/*
 * Lets Dagger obtain a TelneTecApi from a RestAdapter provider by calling the module's static
 * provider method.
 */
package com.telnetec.obiwan.frameworks.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit.RestAdapter;

/**
 * Dagger factory. Every get() asks the provider for an adapter and creates a new TelneTecApi.
 */
public final class TelneTecApiModule_GetTelneTecApiFactory implements Factory<TelneTecApi> {

    private final Provider<RestAdapter> restAdapterProvider;
    public TelneTecApiModule_GetTelneTecApiFactory(Provider<RestAdapter> restAdapterProvider) {
        // The assert runs only when assertions are enabled. Otherwise a null provider fails later,
        // when get() is called.
        assert restAdapterProvider != null;
        this.restAdapterProvider = restAdapterProvider;
    }

    @Override
    public TelneTecApi get() {
        // checkNotNull throws NullPointerException with this message if the module ever returns
        // null.
        return Preconditions.checkNotNull(
                TelneTecApiModule.getTelneTecApi(restAdapterProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<TelneTecApi> create(Provider<RestAdapter> restAdapterProvider) {
        return new TelneTecApiModule_GetTelneTecApiFactory(restAdapterProvider);
    }
}
