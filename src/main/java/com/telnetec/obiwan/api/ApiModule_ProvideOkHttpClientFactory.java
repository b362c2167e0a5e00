/*
 * Supplies the OkHttpClient by passing a TokenStore and a CertificatePinner from its providers to
 * the module on every get(). Each call builds a new client whose interceptor keeps the token store
 * obtained for that call, so header values come from whichever store instance the provider
 * returned then. A null client from the module is rejected.
 */
package com.telnetec.obiwan.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

public final class ApiModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final ApiModule module;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<CertificatePinner> certificatePinnerProvider;

  public ApiModule_ProvideOkHttpClientFactory(ApiModule module,
      Provider<TokenStore> tokenStoreProvider,
      Provider<CertificatePinner> certificatePinnerProvider) {
    assert module != null;
    this.module = module;
    assert tokenStoreProvider != null;
    this.tokenStoreProvider = tokenStoreProvider;
    assert certificatePinnerProvider != null;
    this.certificatePinnerProvider = certificatePinnerProvider;
  }

  @Override
  public OkHttpClient get() {
    return Preconditions.checkNotNull(
        module.provideOkHttpClient(tokenStoreProvider.get(), certificatePinnerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient> create(ApiModule module,
      Provider<TokenStore> tokenStoreProvider,
      Provider<CertificatePinner> certificatePinnerProvider) {
    return new ApiModule_ProvideOkHttpClientFactory(module, tokenStoreProvider,
        certificatePinnerProvider);
  }
}
