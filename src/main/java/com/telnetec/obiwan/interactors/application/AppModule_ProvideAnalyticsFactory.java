/*
 * Builds Analytics on each get by passing the Context from contextProvider to
 * AppModule.provideAnalytics; nothing is cached here, so every call reaches the module, and a null
 * result throws a NullPointerException.
 */
package com.telnetec.obiwan.interactors.application;

import android.content.Context;

import com.telnetec.obiwan.analytics.Analytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideAnalyticsFactory implements Factory<Analytics> {
  private final AppModule module;
  private final Provider<Context> contextProvider;

  public AppModule_ProvideAnalyticsFactory(AppModule module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public Analytics get() {
    return Preconditions.checkNotNull(
        module.provideAnalytics(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point equal to the constructor, for callers that hold a module and a Context
   * provider.
   */
  public static Factory<Analytics> create(AppModule module, Provider<Context> contextProvider) {
    return new AppModule_ProvideAnalyticsFactory(module, contextProvider);
  }
}
