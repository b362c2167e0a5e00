/*
 * Turns the static SharedPreferencesModule.getSharedPreferences into a Dagger Factory. It needs no
 * module instance, only a Provider of the Application.
 */
package com.telnetec.obiwan.interactors.application;

import android.app.Application;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SharedPreferencesModule_GetSharedPreferencesFactory implements Factory<SharedPreferences> {
  /**
   * Resolved on every get(), not at construction.
   */
  private final Provider<Application> contextProvider;

  public SharedPreferencesModule_GetSharedPreferencesFactory(Provider<Application> contextProvider) {  
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPreferences get() {  
    // Each call asks the framework for the default shared preferences of the supplied Application,
    // then null-checks the result.
    return Preconditions.checkNotNull(
        SharedPreferencesModule.getSharedPreferences(contextProvider.get()), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SharedPreferences> create(Provider<Application> contextProvider) {  
    return new SharedPreferencesModule_GetSharedPreferencesFactory(contextProvider);
  }
}
