/*
 * Supplies the login-token Observable by reading the application, callback manager and login
 * manager providers on each get() and passing them to the module.
 */
package com.telnetec.obiwan.interactors.setup;

import android.app.Application;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import rx.Observable;

public final class LoginManagerModule_GetFacebookLoginTokenFactory implements Factory<Observable<String>> {
  private final LoginManagerModule module;

  private final Provider<Application> contextProvider;

  private final Provider<CallbackManager> callbackManagerProvider;

  private final Provider<LoginManager> loginManagerProvider;

  /**
   * The asserts catch a provider field that was still null when the component wired it. With
   * assertions off, such a null surfaces only when get() dereferences it.
   */
  public LoginManagerModule_GetFacebookLoginTokenFactory(LoginManagerModule module, Provider<Application> contextProvider, Provider<CallbackManager> callbackManagerProvider, Provider<LoginManager> loginManagerProvider) {  
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert callbackManagerProvider != null;
    this.callbackManagerProvider = callbackManagerProvider;
    assert loginManagerProvider != null;
    this.loginManagerProvider = loginManagerProvider;
  }

  @Override
  public Observable<String> get() {  
    // The three providers are read here, not in the constructor, so scoped ones return their
    // shared instances. Every call builds a fresh Observable and initializes the SDK again, unless
    // a ScopedProvider caches this factory's result, as the setup component does.
    return Preconditions.checkNotNull(
        module.getFacebookLoginToken(contextProvider.get(), callbackManagerProvider.get(), loginManagerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Observable<String>> create(LoginManagerModule module, Provider<Application> contextProvider, Provider<CallbackManager> callbackManagerProvider, Provider<LoginManager> loginManagerProvider) {  
    return new LoginManagerModule_GetFacebookLoginTokenFactory(module, contextProvider, callbackManagerProvider, loginManagerProvider);
  }
}
