/*
 * Supplies a TokenStore from the module on every get(), with no caching here, so each call yields
 * a new DefaultTokenStore; a null result is rejected.
 */
package com.telnetec.obiwan.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApiModule_ProvideTokenStoreFactory implements Factory<TokenStore> {
  private final ApiModule module;

  public ApiModule_ProvideTokenStoreFactory(ApiModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public TokenStore get() {
    return Preconditions.checkNotNull(
        module.provideTokenStore(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TokenStore> create(ApiModule module) {
    return new ApiModule_ProvideTokenStoreFactory(module);
  }
}
