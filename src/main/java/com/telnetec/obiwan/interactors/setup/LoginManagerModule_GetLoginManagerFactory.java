/*
 * Wraps the module's LoginManager method as a Factory; get() calls it afresh each time and rejects
 * a null return with a NullPointerException.
 */
package com.telnetec.obiwan.interactors.setup;

import com.facebook.login.LoginManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LoginManagerModule_GetLoginManagerFactory implements Factory<LoginManager> {
  private final LoginManagerModule module;

  public LoginManagerModule_GetLoginManagerFactory(LoginManagerModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public LoginManager get() {  
    // The module returns the SDK singleton, so repeated calls yield the same object even without
    // scoping.
    return Preconditions.checkNotNull(
        module.getLoginManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LoginManager> create(LoginManagerModule module) {  
    return new LoginManagerModule_GetLoginManagerFactory(module);
  }
}
