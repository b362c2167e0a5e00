/*
 * Dagger factory that builds a GcmUtil through UtilsModule.getGcmUtil from four injected values:
 * shared preferences, a GoogleCloudMessaging instance, the TelneTecApi client and the app's
 * PackageInfo. Each get call resolves all four providers in argument order and calls the module
 * again, so reuse depends on how those providers are scoped. A null result from the module becomes
 * a NullPointerException carrying the message shown.
 */
package com.telnetec.obiwan.frameworks.util;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.frameworks.gcm.GcmUtil;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UtilsModule_GetGcmUtilFactory implements Factory<GcmUtil> {
  private final UtilsModule module;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<GoogleCloudMessaging> gcmProvider;

  private final Provider<TelneTecApi> telneTecApiProvider;

  private final Provider<PackageInfo> packageInfoProvider;

  public UtilsModule_GetGcmUtilFactory(
      UtilsModule module,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<GoogleCloudMessaging> gcmProvider,
      Provider<TelneTecApi> telneTecApiProvider,
      Provider<PackageInfo> packageInfoProvider) {
    // Asserts only run with assertions enabled, so a null provider can otherwise reach get and
    // fail there.
    assert module != null;
    this.module = module;
    assert sharedPreferencesProvider != null;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    assert gcmProvider != null;
    this.gcmProvider = gcmProvider;
    assert telneTecApiProvider != null;
    this.telneTecApiProvider = telneTecApiProvider;
    assert packageInfoProvider != null;
    this.packageInfoProvider = packageInfoProvider;
  }

  @Override
  public GcmUtil get() {
    return Preconditions.checkNotNull(
        module.getGcmUtil(
            sharedPreferencesProvider.get(),
            gcmProvider.get(),
            telneTecApiProvider.get(),
            packageInfoProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point equivalent to the constructor, returning the factory as its Factory
   * interface type.
   */
  public static Factory<GcmUtil> create(
      UtilsModule module,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<GoogleCloudMessaging> gcmProvider,
      Provider<TelneTecApi> telneTecApiProvider,
      Provider<PackageInfo> packageInfoProvider) {
    return new UtilsModule_GetGcmUtilFactory(
        module,
        sharedPreferencesProvider,
        gcmProvider,
        telneTecApiProvider,
        packageInfoProvider);
  }
}
