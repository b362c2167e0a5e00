/*
 * Factory that supplies the CertificatePinner. Each get() calls
 * RestAdapterModule.provideOkHttp2CertificatePinner with a Context from its provider, so every
 * call rebuilds the pinner and loads the certificates again.
 */
package com.telnetec.obiwan.frameworks.network;

import android.content.Context;

import com.squareup.okhttp.CertificatePinner;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RestAdapterModule_ProvideOkHttp2CertificatePinnerFactory
    implements Factory<CertificatePinner> {
  private final RestAdapterModule module;
  private final Provider<Context> contextProvider;

  public RestAdapterModule_ProvideOkHttp2CertificatePinnerFactory(
      RestAdapterModule module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public CertificatePinner get() {
    // A null result from the module throws NullPointerException with the given message instead of
    // being returned.
    return Preconditions.checkNotNull(
        module.provideOkHttp2CertificatePinner(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CertificatePinner> create(
      RestAdapterModule module, Provider<Context> contextProvider) {
    return new RestAdapterModule_ProvideOkHttp2CertificatePinnerFactory(module, contextProvider);
  }
}
