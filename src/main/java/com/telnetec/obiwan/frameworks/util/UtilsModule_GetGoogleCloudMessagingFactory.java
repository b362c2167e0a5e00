/*
 * Keeps the module and an Application provider; each get() fetches the Application and calls the
 * module again, so this factory caches nothing.
 */
package com.telnetec.obiwan.frameworks.util;

import android.app.Application;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory that calls UtilsModule.getGoogleCloudMessaging on every get().
 */
public final class UtilsModule_GetGoogleCloudMessagingFactory implements Factory<GoogleCloudMessaging> {
  private final UtilsModule module;

  private final Provider<Application> contextProvider;

  public UtilsModule_GetGoogleCloudMessagingFactory(
      UtilsModule module, Provider<Application> contextProvider) {
    // These asserts run only when assertions are enabled; otherwise a null is stored and fails
    // later in get().
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public GoogleCloudMessaging get() {
    // A null result throws NullPointerException with this message instead of being injected.
    return Preconditions.checkNotNull(
        module.getGoogleCloudMessaging(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<GoogleCloudMessaging> create(
      UtilsModule module, Provider<Application> contextProvider) {
    return new UtilsModule_GetGoogleCloudMessagingFactory(module, contextProvider);
  }
}
