/*
 * Dagger factory that supplies a CredsUtil by passing the Application from its provider to
 * UtilsModule.getCredsUtil. Each get call asks the module again, so any reuse comes from the
 * surrounding component. A null result throws NullPointerException with the message shown.
 */
package com.telnetec.obiwan.frameworks.util;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UtilsModule_GetCredsUtilFactory implements Factory<CredsUtil> {
  private final UtilsModule module;

  private final Provider<Application> contextProvider;

  public UtilsModule_GetCredsUtilFactory(
      UtilsModule module, Provider<Application> contextProvider) {
    // These asserts run only when assertions are enabled; otherwise null arguments pass and fail
    // later in get.
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public CredsUtil get() {
    return Preconditions.checkNotNull(
        module.getCredsUtil(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CredsUtil> create(
      UtilsModule module, Provider<Application> contextProvider) {
    return new UtilsModule_GetCredsUtilFactory(module, contextProvider);
  }
}
