/*
 * Supplies an InputMethodManager by fetching the Application from appProvider on each get and
 * passing it to ManagerModule.getInputMethodManager.
 */
package com.telnetec.obiwan.interactors.application;

import android.app.Application;
import android.view.inputmethod.InputMethodManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ManagerModule_GetInputMethodManagerFactory implements Factory<InputMethodManager> {
  private final ManagerModule module;
  private final Provider<Application> appProvider;

  public ManagerModule_GetInputMethodManagerFactory(ManagerModule module, Provider<Application> appProvider) {
    assert module != null;
    this.module = module;
    assert appProvider != null;
    this.appProvider = appProvider;
  }

  @Override
  public InputMethodManager get() {
    // The provider is asked on every call, so each get uses whatever Application it returns then;
    // a null manager stops here with a NullPointerException instead of reaching the caller.
    return Preconditions.checkNotNull(
        module.getInputMethodManager(appProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<InputMethodManager> create(ManagerModule module, Provider<Application> appProvider) {
    return new ManagerModule_GetInputMethodManagerFactory(module, appProvider);
  }
}
