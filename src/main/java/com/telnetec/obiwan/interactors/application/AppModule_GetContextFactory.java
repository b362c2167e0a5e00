/*
 * Supplies the Application from AppModule.GetContext on each get call and throws a
 * NullPointerException with a fixed message if the module returns null; create is shorthand for
 * the constructor.
 */
package com.telnetec.obiwan.interactors.application;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_GetContextFactory implements Factory<Application> {
  private final AppModule module;

  public AppModule_GetContextFactory(AppModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Application get() {
    return Preconditions.checkNotNull(
        module.GetContext(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Application> create(AppModule module) {
    return new AppModule_GetContextFactory(module);
  }
}
