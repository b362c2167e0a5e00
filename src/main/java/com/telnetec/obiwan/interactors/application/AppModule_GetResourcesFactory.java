/*
 * Supplies Resources on every get by asking contextProvider for the Application and passing it to
 * AppModule.getResources; a null result throws a NullPointerException instead of reaching the
 * caller.
 */
package com.telnetec.obiwan.interactors.application;

import android.app.Application;
import android.content.res.Resources;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_GetResourcesFactory implements Factory<Resources> {
  private final AppModule module;
  private final Provider<Application> contextProvider;

  /**
   * The asserts reject null arguments only when assertions are enabled; otherwise a null module or
   * provider shows up later, when get runs.
   */
  public AppModule_GetResourcesFactory(AppModule module, Provider<Application> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public Resources get() {
    return Preconditions.checkNotNull(
        module.getResources(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Resources> create(AppModule module, Provider<Application> contextProvider) {
    return new AppModule_GetResourcesFactory(module, contextProvider);
  }
}
