package com.telnetec.obiwan.internalptt;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A factory that provides the Galmerio utility for internal PTT.
 * @see InternalPttModule
 */
public final class InternalPttModule_ProvideGalmerioUtilFactory implements Factory<GalmerioUtil> {
  private final InternalPttModule module;
  private final Provider<Context> contextProvider;

  public InternalPttModule_ProvideGalmerioUtilFactory(
      InternalPttModule module,
      Provider<Context> contextProvider) {
    // Only checked when assertions are enabled.
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public GalmerioUtil get() {
    // The module is asked on every call, so each get() may yield a separate GalmerioUtil with its
    // own setupCompleted flag. Null throws NullPointerException.
    return Preconditions.checkNotNull(
        module.provideGalmerioUtil(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<GalmerioUtil> create(
      InternalPttModule module,
      Provider<Context> contextProvider) {
    return new InternalPttModule_ProvideGalmerioUtilFactory(module, contextProvider);
  }
}
