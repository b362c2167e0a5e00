/*
 * Supplies an ApiCoordinator by asking its two providers for an ApiService and a TokenStore and
 * passing them to the module on every get(), with no caching here, so each call builds a new
 * coordinator. A null result from the module fails with the message given.
 */
package com.telnetec.obiwan.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApiModule_ProvideApiCoordinatorFactory implements Factory<ApiCoordinator> {
  private final ApiModule module;

  private final Provider<ApiService> apiServiceProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  public ApiModule_ProvideApiCoordinatorFactory(ApiModule module,
      Provider<ApiService> apiServiceProvider, Provider<TokenStore> tokenStoreProvider) {
    // These asserts run only when the JVM has assertions enabled; otherwise a null argument is
    // stored and fails later, in get().
    assert module != null;
    this.module = module;
    assert apiServiceProvider != null;
    this.apiServiceProvider = apiServiceProvider;
    assert tokenStoreProvider != null;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public ApiCoordinator get() {
    return Preconditions.checkNotNull(
        module.provideApiCoordinator(apiServiceProvider.get(), tokenStoreProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ApiCoordinator> create(ApiModule module,
      Provider<ApiService> apiServiceProvider, Provider<TokenStore> tokenStoreProvider) {
    return new ApiModule_ProvideApiCoordinatorFactory(module, apiServiceProvider, tokenStoreProvider);
  }
}
