/*
 * Dagger injector that fills the dependency fields of a SetupActivity. The constructor, reached
 * through create, stores eleven providers, one per field. injectMembers then calls get() on each
 * provider and assigns the result straight to the matching field, so those fields cannot be
 * private. Whether a field receives a shared object or a fresh one depends on how each provider is
 * bound, not on this class. Nothing is cached here, so injecting the same activity twice fetches
 * every value again.
 */
package com.telnetec.obiwan.routers.setup;

import android.content.SharedPreferences;
import android.view.inputmethod.InputMethodManager;

import com.facebook.CallbackManager;
import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.frameworks.util.CredsUtil;
import com.telnetec.obiwan.interactors.application.OBAccountManager;
import com.telnetec.obiwan.presenters.setup.SetupActivityActionHandlers;
import com.telnetec.obiwan.presenters.setup.SetupAnimatorManager;
import com.trello.rxlifecycle.LifecycleProvider;
import com.trello.rxlifecycle.android.ActivityEvent;

import dagger.MembersInjector;

import javax.inject.Provider;

import rx.Observable;

public final class SetupActivity_MembersInjector implements MembersInjector<SetupActivity> {
  private final Provider<CallbackManager> mCallbackManagerProvider;
  private final Provider<CredsUtil> credsUtilProvider;
  private final Provider<LifecycleProvider<ActivityEvent>> lifecycleProvider;
  private final Provider<SharedPreferences> sharedPrefsProvider;
  /**
   * The provider gives the stream assigned to facebookTokenObs, and each injection receives
   * whatever Observable the provider returns at that moment.
   */
  private final Provider<Observable<String>> facebookTokenObsProvider;
  private final Provider<OBAccountManager> obAccountManagerProvider;
  private final Provider<SetupActivityActionHandlers> actionHandlersProvider;
  private final Provider<SetupFlowEscapement> setupFlowEscapementProvider;
  private final Provider<SetupAnimatorManager> setupAnimatorManagerProvider;
  private final Provider<InputMethodManager> inputManagerProvider;
  private final Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider;

  /**
   * Each assert checks one provider for null, but only when the JVM runs with assertions enabled.
   * Otherwise a null provider is stored and fails later, at its get() call in injectMembers.
   */
  public SetupActivity_MembersInjector(Provider<CallbackManager> mCallbackManagerProvider, Provider<CredsUtil> credsUtilProvider, Provider<LifecycleProvider<ActivityEvent>> lifecycleProvider, Provider<SharedPreferences> sharedPrefsProvider, Provider<Observable<String>> facebookTokenObsProvider, Provider<OBAccountManager> obAccountManagerProvider, Provider<SetupActivityActionHandlers> actionHandlersProvider, Provider<SetupFlowEscapement> setupFlowEscapementProvider, Provider<SetupAnimatorManager> setupAnimatorManagerProvider, Provider<InputMethodManager> inputManagerProvider, Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider) {  
    assert mCallbackManagerProvider != null;
    this.mCallbackManagerProvider = mCallbackManagerProvider;
    assert credsUtilProvider != null;
    this.credsUtilProvider = credsUtilProvider;
    assert lifecycleProvider != null;
    this.lifecycleProvider = lifecycleProvider;
    assert sharedPrefsProvider != null;
    this.sharedPrefsProvider = sharedPrefsProvider;
    assert facebookTokenObsProvider != null;
    this.facebookTokenObsProvider = facebookTokenObsProvider;
    assert obAccountManagerProvider != null;
    this.obAccountManagerProvider = obAccountManagerProvider;
    assert actionHandlersProvider != null;
    this.actionHandlersProvider = actionHandlersProvider;
    assert setupFlowEscapementProvider != null;
    this.setupFlowEscapementProvider = setupFlowEscapementProvider;
    assert setupAnimatorManagerProvider != null;
    this.setupAnimatorManagerProvider = setupAnimatorManagerProvider;
    assert inputManagerProvider != null;
    this.inputManagerProvider = inputManagerProvider;
    assert pttDeviceSwitcherProvider != null;
    this.pttDeviceSwitcherProvider = pttDeviceSwitcherProvider;
  }

  /**
   * Each call builds a separate injector. The eleven providers pass through by position, in
   * constructor order.
   */
  public static MembersInjector<SetupActivity> create(Provider<CallbackManager> mCallbackManagerProvider, Provider<CredsUtil> credsUtilProvider, Provider<LifecycleProvider<ActivityEvent>> lifecycleProvider, Provider<SharedPreferences> sharedPrefsProvider, Provider<Observable<String>> facebookTokenObsProvider, Provider<OBAccountManager> obAccountManagerProvider, Provider<SetupActivityActionHandlers> actionHandlersProvider, Provider<SetupFlowEscapement> setupFlowEscapementProvider, Provider<SetupAnimatorManager> setupAnimatorManagerProvider, Provider<InputMethodManager> inputManagerProvider, Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider) {  
    return new SetupActivity_MembersInjector(mCallbackManagerProvider, credsUtilProvider, lifecycleProvider, sharedPrefsProvider, facebookTokenObsProvider, obAccountManagerProvider, actionHandlersProvider, setupFlowEscapementProvider, setupAnimatorManagerProvider, inputManagerProvider, pttDeviceSwitcherProvider);
  }


  @Override
  public void injectMembers(SetupActivity instance) {
    // A null target is rejected up front, so no provider is queried for an object that cannot
    // receive the values.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Values are fetched in field order. If a provider throws, the fields before it are already
    // set and the rest stay untouched.
    instance.mCallbackManager = mCallbackManagerProvider.get();
    instance.credsUtil = credsUtilProvider.get();
    instance.lifecycleProvider = lifecycleProvider.get();
    instance.sharedPrefs = sharedPrefsProvider.get();
    instance.facebookTokenObs = facebookTokenObsProvider.get();
    instance.obAccountManager = obAccountManagerProvider.get();
    instance.actionHandlers = actionHandlersProvider.get();
    instance.setupFlowEscapement = setupFlowEscapementProvider.get();
    instance.setupAnimatorManager = setupAnimatorManagerProvider.get();
    // Adding a field means adding a provider field, a parameter to both the constructor and
    // create, and an assignment in this method.
    instance.inputManager = inputManagerProvider.get();
    instance.pttDeviceSwitcher = pttDeviceSwitcherProvider.get();
  }
}
