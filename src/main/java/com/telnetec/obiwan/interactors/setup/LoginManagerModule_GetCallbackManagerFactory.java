/*
 * Exposes the module's CallbackManager method as a Factory. Each get() calls the module again and
 * rejects null, leaving reuse to the ScopedProvider that wraps it.
 */
package com.telnetec.obiwan.interactors.setup;

import com.facebook.CallbackManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LoginManagerModule_GetCallbackManagerFactory implements Factory<CallbackManager> {
  private final LoginManagerModule module;

  public LoginManagerModule_GetCallbackManagerFactory(LoginManagerModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public CallbackManager get() {  
    return Preconditions.checkNotNull(
        module.getCallbackManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point used by the component; it does the same as the constructor.
   */
  public static Factory<CallbackManager> create(LoginManagerModule module) {  
    return new LoginManagerModule_GetCallbackManagerFactory(module);
  }
}
