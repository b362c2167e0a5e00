/*
 * Adapts the module method to a Factory. create() stores the module and an Application provider,
 * and each get() fetches the application and asks the module again.
 */
package com.telnetec.obiwan.interactors.setup;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LocalBroadcastManagerModule_GetLocalBroadcastManagerFactory implements Factory<LocalBroadcastManager> {
  private final LocalBroadcastManagerModule module;

  private final Provider<Application> contextProvider;

  public LocalBroadcastManagerModule_GetLocalBroadcastManagerFactory(LocalBroadcastManagerModule module, Provider<Application> contextProvider) {  
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public LocalBroadcastManager get() {  
    // Caching is left to the caller's ScopedProvider. A null from the module becomes a
    // NullPointerException with this message instead of a null dependency.
    return Preconditions.checkNotNull(
        module.getLocalBroadcastManager(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LocalBroadcastManager> create(LocalBroadcastManagerModule module, Provider<Application> contextProvider) {  
    return new LocalBroadcastManagerModule_GetLocalBroadcastManagerFactory(module, contextProvider);
  }
}
