/*
 * Factory that supplies the OkHttpClient. Each get() takes a Context and a CertificatePinner from
 * their providers and calls RestAdapterModule.provideOkHttpClientWithCertPinning, so every call
 * builds a new client.
 */
package com.telnetec.obiwan.frameworks.network;

import android.content.Context;

import com.squareup.okhttp.CertificatePinner;
import com.squareup.okhttp.OkHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RestAdapterModule_ProvideOkHttpClientWithCertPinningFactory
    implements Factory<OkHttpClient> {
  private final RestAdapterModule module;
  private final Provider<Context> contextProvider;
  private final Provider<CertificatePinner> certificatePinnerProvider;

  public RestAdapterModule_ProvideOkHttpClientWithCertPinningFactory(
      RestAdapterModule module,
      Provider<Context> contextProvider,
      Provider<CertificatePinner> certificatePinnerProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert certificatePinnerProvider != null;
    this.certificatePinnerProvider = certificatePinnerProvider;
  }

  @Override
  public OkHttpClient get() {
    // The pinner provider is asked for a value on every call, so any work it does repeats for each
    // client built. A null client from the module throws NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideOkHttpClientWithCertPinning(
            contextProvider.get(), certificatePinnerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient> create(
      RestAdapterModule module,
      Provider<Context> contextProvider,
      Provider<CertificatePinner> certificatePinnerProvider) {
    return new RestAdapterModule_ProvideOkHttpClientWithCertPinningFactory(
        module, contextProvider, certificatePinnerProvider);
  }
}
