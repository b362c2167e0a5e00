/*
 * Supplies an ApiService by pulling an OkHttpClient and a base URL from its providers and handing
 * them to the module on every get(), so each call creates a fresh Retrofit service. A null from
 * the module is rejected by the non-null check, and the constructor asserts act only with
 * assertions enabled.
 */
package com.telnetec.obiwan.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.net.URL;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class ApiModule_ProvideApiServiceFactory implements Factory<ApiService> {
  private final ApiModule module;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<URL> urlProvider;

  public ApiModule_ProvideApiServiceFactory(ApiModule module,
      Provider<OkHttpClient> okHttpClientProvider, Provider<URL> urlProvider) {
    assert module != null;
    this.module = module;
    assert okHttpClientProvider != null;
    this.okHttpClientProvider = okHttpClientProvider;
    assert urlProvider != null;
    this.urlProvider = urlProvider;
  }

  @Override
  public ApiService get() {
    return Preconditions.checkNotNull(
        module.provideApiService(okHttpClientProvider.get(), urlProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ApiService> create(ApiModule module,
      Provider<OkHttpClient> okHttpClientProvider, Provider<URL> urlProvider) {
    return new ApiModule_ProvideApiServiceFactory(module, okHttpClientProvider, urlProvider);
  }
}
