/*
 * Wraps ManagerModule.getOBAccountManager as a Dagger Factory. The constructor stores the module
 * and eight providers, one per method argument. get() resolves all eight in the method's parameter
 * order, builds a fresh account manager through the module and rejects a null result. The static
 * create method only forwards to the constructor and does no extra work.
 */
package com.telnetec.obiwan.interactors.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.coordinator.user.UserCoordinator;
import com.telnetec.obiwan.frameworks.StateManager;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.frameworks.gcm.GcmUtil;
import com.telnetec.obiwan.frameworks.util.CredsUtil;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ManagerModule_GetOBAccountManagerFactory implements Factory<OBAccountManager> {
  private final ManagerModule module;
  private final Provider<Context> contextProvider;
  private final Provider<CredsUtil> credsUtilProvider;
  private final Provider<GcmUtil> gcmUtilProvider;
  /**
   * Its value reaches the account manager as the stateManager argument, so here it comes from this
   * provider rather than from the module's own field.
   */
  private final Provider<StateManager> stateManagerProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;
  private final Provider<TelneTecApi> telneTecApiProvider;
  private final Provider<UserCoordinator> userCoordinatorProvider;
  private final Provider<Analytics> analyticsProvider;

  /**
   * Each provider is kept rather than resolved here, so dependencies are fetched only at get()
   * time, and again on every call.
   */
  public ManagerModule_GetOBAccountManagerFactory(ManagerModule module, Provider<Context> contextProvider, Provider<CredsUtil> credsUtilProvider, Provider<GcmUtil> gcmUtilProvider, Provider<StateManager> stateManagerProvider, Provider<SharedPreferences> sharedPreferencesProvider, Provider<TelneTecApi> telneTecApiProvider, Provider<UserCoordinator> userCoordinatorProvider, Provider<Analytics> analyticsProvider) {  
    // These asserts fire only with assertions enabled. Without them a null provider is accepted
    // and fails later inside get().
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert credsUtilProvider != null;
    this.credsUtilProvider = credsUtilProvider;
    assert gcmUtilProvider != null;
    this.gcmUtilProvider = gcmUtilProvider;
    assert stateManagerProvider != null;
    this.stateManagerProvider = stateManagerProvider;
    assert sharedPreferencesProvider != null;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    assert telneTecApiProvider != null;
    this.telneTecApiProvider = telneTecApiProvider;
    assert userCoordinatorProvider != null;
    this.userCoordinatorProvider = userCoordinatorProvider;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public OBAccountManager get() {  
    // Preconditions.checkNotNull throws a NullPointerException carrying the message below if the
    // module returns null. A null from any of the eight providers is passed straight through to
    // the module and is not rejected here.
    return Preconditions.checkNotNull(
        module.getOBAccountManager(contextProvider.get(), credsUtilProvider.get(), gcmUtilProvider.get(), stateManagerProvider.get(), sharedPreferencesProvider.get(), telneTecApiProvider.get(), userCoordinatorProvider.get(), analyticsProvider.get()), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OBAccountManager> create(ManagerModule module, Provider<Context> contextProvider, Provider<CredsUtil> credsUtilProvider, Provider<GcmUtil> gcmUtilProvider, Provider<StateManager> stateManagerProvider, Provider<SharedPreferences> sharedPreferencesProvider, Provider<TelneTecApi> telneTecApiProvider, Provider<UserCoordinator> userCoordinatorProvider, Provider<Analytics> analyticsProvider) {  
    return new ManagerModule_GetOBAccountManagerFactory(module, contextProvider, credsUtilProvider, gcmUtilProvider, stateManagerProvider, sharedPreferencesProvider, telneTecApiProvider, userCoordinatorProvider, analyticsProvider);
  }
}
