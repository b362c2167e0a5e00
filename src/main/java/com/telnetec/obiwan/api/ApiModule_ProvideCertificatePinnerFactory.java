/*
 * Supplies the CertificatePinner by passing the Context from its provider to the module on every
 * get(), so the bundled certificates are read again on each call; a null pinner from the module is
 * rejected with the message given.
 */
package com.telnetec.obiwan.api;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.CertificatePinner;

public final class ApiModule_ProvideCertificatePinnerFactory
    implements Factory<CertificatePinner> {
  private final ApiModule module;

  private final Provider<Context> contextProvider;

  public ApiModule_ProvideCertificatePinnerFactory(ApiModule module,
      Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public CertificatePinner get() {
    return Preconditions.checkNotNull(
        module.provideCertificatePinner(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CertificatePinner> create(ApiModule module,
      Provider<Context> contextProvider) {
    return new ApiModule_ProvideCertificatePinnerFactory(module, contextProvider);
  }
}
