/*
 * Dagger factory that obtains the app's PackageInfo from UtilsModule.getPackageInfo, using the
 * Application from its provider. Each get call queries the module anew, and a null result throws
 * NullPointerException with the message shown, so callers never receive null.
 */
package com.telnetec.obiwan.frameworks.util;

import android.app.Application;
import android.content.pm.PackageInfo;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UtilsModule_GetPackageInfoFactory implements Factory<PackageInfo> {
  private final UtilsModule module;

  private final Provider<Application> contextProvider;

  public UtilsModule_GetPackageInfoFactory(
      UtilsModule module, Provider<Application> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public PackageInfo get() {
    // contextProvider.get() runs on every call, before the module method.
    return Preconditions.checkNotNull(
        module.getPackageInfo(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PackageInfo> create(
      UtilsModule module, Provider<Application> contextProvider) {
    return new UtilsModule_GetPackageInfoFactory(module, contextProvider);
  }
}
