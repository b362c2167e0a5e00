/*
 * Builds the object graph for the setup screen. A Builder collects the module instances and the
 * parent ApplicationComponent, then build() checks them and constructs the component. The private
 * constructor runs initialize() once, which turns every dependency into a Provider field. Objects
 * owned by the application come through small Factory wrappers that ask the ApplicationComponent
 * on every get(). Setup-local objects come from the module factories, mostly wrapped in
 * ScopedProvider so that one instance lives as long as this component. inject() pushes eleven of
 * these providers into a SetupActivity, and the interface getters expose four of them directly.
 */
package com.telnetec.obiwan.interactors.setup;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.view.inputmethod.InputMethodManager;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;
import com.telnetec.obiwan.frameworks.StateManager;
import com.telnetec.obiwan.frameworks.util.CredsUtil;
import com.telnetec.obiwan.interactors.application.ApplicationComponent;
import com.telnetec.obiwan.interactors.application.OBAccountManager;
import com.telnetec.obiwan.presenters.setup.SetupActivityActionHandlerModule;
import com.telnetec.obiwan.presenters.setup.SetupActivityActionHandlerModule_GetSetupActivityActionHandlersFactory;
import com.telnetec.obiwan.presenters.setup.SetupActivityActionHandlers;
import com.telnetec.obiwan.presenters.setup.SetupAnimatorManager;
import com.telnetec.obiwan.presenters.setup.SetupAnimatorManagerModule;
import com.telnetec.obiwan.presenters.setup.SetupAnimatorManagerModule_GetSetupAnimatorManagerFactory;
import com.telnetec.obiwan.routers.LifecycleProviderModule;
import com.telnetec.obiwan.routers.LifecycleProviderModule_GetActivityLifecycleProviderFactory;
import com.telnetec.obiwan.routers.setup.SetupActivity;
import com.telnetec.obiwan.routers.setup.SetupActivity_MembersInjector;
import com.telnetec.obiwan.routers.setup.SetupFlowEscapement;
import com.trello.rxlifecycle.LifecycleProvider;
import com.trello.rxlifecycle.android.ActivityEvent;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

import rx.Observable;

/**
 * Each instance is a separate graph, so scoped objects such as the CallbackManager and the
 * login-token Observable are shared only among callers that use the same component instance.
 */
public final class DaggerSetupActivityComponent implements SetupActivityComponent {
  /**
   * Every Provider field is assigned once in initialize() and never reassigned; inject() and the
   * getters only read them afterwards.
   */
  private Provider<OBAccountManager> getOBAccountManagerProvider;

  private Provider<InputMethodManager> getInputMethodManagerProvider;

  private Provider<SharedPreferences> getSharedPreferencesProvider;

  private Provider<BluetoothCoordinator> getBluetoothCoordinatorProvider;

  private Provider<SetupAnimatorManager> getSetupAnimatorManagerProvider;

  private Provider<Analytics> getAnalyticsProvider;

  private Provider<CredsUtil> getCredsUtilProvider;

  private Provider<CallbackManager> getCallbackManagerProvider;

  private Provider<LoginManager> getLoginManagerProvider;

  private Provider<Observable<String>> getFacebookLoginTokenProvider;

  private Provider<SetupActivityActionHandlers> getSetupActivityActionHandlersProvider;

  private Provider<Resources> getResourcesProvider;

  private Provider<Application> getApplicationProvider;

  private Provider<StateManager> getStateManagerProvider;

  private Provider<PttDeviceSwitcher> getPttDeviceSwitcherProvider;

  private Provider<LocalBroadcastManager> getLocalBroadcastManagerProvider;

  /**
   * Built from eleven of the providers; inject() delegates to it.
   */
  private MembersInjector<SetupActivity> setupActivityMembersInjector;

  private Provider<SetupFlowEscapement> getSetupFlowRegistryProvider;

  private Provider<LifecycleProvider<ActivityEvent>> getActivityLifecycleProvider;

  /**
   * Reachable only through Builder.build(), which has already filled or rejected every module
   * field, so initialize() reads the builder without null checks.
   */
  private DaggerSetupActivityComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The order of assignment matters because a provider passed to a factory's create() is read at
   * that moment. A still-null field would fail the factory constructor's assert when assertions
   * are on, or throw later when get() dereferences it. For example, the token provider is created
   * only after the application, callback manager and login manager providers it takes.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // ScopedProvider keeps the first CallbackManager it creates, so the activity and the
    // login-token Observable share one instance for the life of this component.
    this.getCallbackManagerProvider =
        ScopedProvider.create(LoginManagerModule_GetCallbackManagerFactory.create(builder.loginManagerModule));
    // The anonymous class copies the builder's ApplicationComponent once. Its get() asks that
    // component on every call and caches nothing here. Preconditions.checkNotNull turns a null
    // from the parent into a NullPointerException with the given message. The same pattern repeats
    // for each application-level dependency below.
    this.getCredsUtilProvider = new Factory<CredsUtil>() {
      private final ApplicationComponent applicationComponent = builder.applicationComponent;

      @Override public CredsUtil get() {
        return Preconditions.checkNotNull(applicationComponent.getCredsUtil(), "Cannot return null from a non-@Nullable component method");
      }
    };
    // Not scoped, so each get() calls the lifecycle module's factory again.
    this.getActivityLifecycleProvider =
        LifecycleProviderModule_GetActivityLifecycleProviderFactory.create(builder.lifecycleProviderModule);
    this.getSharedPreferencesProvider = new Factory<SharedPreferences>() {
      private final ApplicationComponent applicationComponent = builder.applicationComponent;

      @Override public SharedPreferences get() {
        return Preconditions.checkNotNull(applicationComponent.getSharedPreferences(), "Cannot return null from a non-@Nullable component method");
      }
    };
    this.getApplicationProvider = new Factory<Application>() {
      private final ApplicationComponent applicationComponent = builder.applicationComponent;

      @Override public Application get() {
        return Preconditions.checkNotNull(applicationComponent.getApplication(), "Cannot return null from a non-@Nullable component method");
      }
    };
    // Scoped, although the module already returns LoginManager.getInstance(), so the shared object
    // is the SDK's own singleton.
    this.getLoginManagerProvider = ScopedProvider.create(
        LoginManagerModule_GetLoginManagerFactory.create(builder.loginManagerModule));
    // Scoped, so a single Observable is built, and FacebookSdk.sdkInitialize runs, on the first
    // get() only. Each later subscription to that Observable still registers a fresh callback on
    // the shared LoginManager.
    this.getFacebookLoginTokenProvider =
        ScopedProvider.create(LoginManagerModule_GetFacebookLoginTokenFactory.create(
            builder.loginManagerModule,
            getApplicationProvider,
            getCallbackManagerProvider,
            getLoginManagerProvider));
    this.getOBAccountManagerProvider = new Factory<OBAccountManager>() {
      private final ApplicationComponent applicationComponent = builder.applicationComponent;

      @Override public OBAccountManager get() {
        return Preconditions.checkNotNull(applicationComponent.getOBAccountManager(), "Cannot return null from a non-@Nullable component method");
      }
    };
    this.getStateManagerProvider = new Factory<StateManager>() {
      private final ApplicationComponent applicationComponent = builder.applicationComponent;

      @Override public StateManager get() {
        return Preconditions.checkNotNull(applicationComponent.getStateManager(), "Cannot return null from a non-@Nullable component method");
      }
    };
    this.getResourcesProvider = new Factory<Resources>() {
      private final ApplicationComponent applicationComponent = builder.applicationComponent;

      @Override public Resources get() {
        return Preconditions.checkNotNull(applicationComponent.getResources(), "Cannot return null from a non-@Nullable component method");
      }
    };
    this.getBluetoothCoordinatorProvider = new Factory<BluetoothCoordinator>() {
      private final ApplicationComponent applicationComponent = builder.applicationComponent;

      @Override public BluetoothCoordinator get() {
        return Preconditions.checkNotNull(applicationComponent.getBluetoothCoordinator(), "Cannot return null from a non-@Nullable component method");
      }
    };
    this.getAnalyticsProvider = new Factory<Analytics>() {
      private final ApplicationComponent applicationComponent = builder.applicationComponent;

      @Override public Analytics get() {
        return Preconditions.checkNotNull(applicationComponent.getAnalytics(), "Cannot return null from a non-@Nullable component method");
      }
    };
    // Built once per component from five application-level providers; getActionHandlers() and
    // inject() both receive this cached instance.
    this.getSetupActivityActionHandlersProvider =
        ScopedProvider.create(SetupActivityActionHandlerModule_GetSetupActivityActionHandlersFactory.create(
            builder.setupActivityActionHandlerModule,
            getSharedPreferencesProvider,
            getStateManagerProvider,
            getResourcesProvider,
            getBluetoothCoordinatorProvider,
            getAnalyticsProvider));
    this.getSetupFlowRegistryProvider = new Factory<SetupFlowEscapement>() {
      private final ApplicationComponent applicationComponent = builder.applicationComponent;

      @Override public SetupFlowEscapement get() {
        return Preconditions.checkNotNull(applicationComponent.getSetupFlowRegistry(), "Cannot return null from a non-@Nullable component method");
      }
    };
    // Scoped animator manager from its module, one per component.
    this.getSetupAnimatorManagerProvider =
        ScopedProvider.create(SetupAnimatorManagerModule_GetSetupAnimatorManagerFactory.create(builder.setupAnimatorManagerModule));
    this.getInputMethodManagerProvider = new Factory<InputMethodManager>() {
      private final ApplicationComponent applicationComponent = builder.applicationComponent;

      @Override public InputMethodManager get() {
        return Preconditions.checkNotNull(applicationComponent.getInputMethodManager(), "Cannot return null from a non-@Nullable component method");
      }
    };
    this.getPttDeviceSwitcherProvider = new Factory<PttDeviceSwitcher>() {
      private final ApplicationComponent applicationComponent = builder.applicationComponent;

      @Override public PttDeviceSwitcher get() {
        return Preconditions.checkNotNull(applicationComponent.getPttDeviceSwitcher(), "Cannot return null from a non-@Nullable component method");
      }
    };
    // Created after all eleven providers it takes are assigned. The LocalBroadcastManager provider
    // is not among them, which is why it can be set after this line.
    this.setupActivityMembersInjector =
        SetupActivity_MembersInjector.create(getCallbackManagerProvider, getCredsUtilProvider, getActivityLifecycleProvider, getSharedPreferencesProvider, getFacebookLoginTokenProvider, getOBAccountManagerProvider, getSetupActivityActionHandlersProvider, getSetupFlowRegistryProvider, getSetupAnimatorManagerProvider, getInputMethodManagerProvider, getPttDeviceSwitcherProvider);
    // Scoped LocalBroadcastManager for the application context. It is read only by
    // getLocalBroadcastManager(), not by inject().
    this.getLocalBroadcastManagerProvider =
        ScopedProvider.create(LocalBroadcastManagerModule_GetLocalBroadcastManagerFactory.create(
            builder.localBroadcastManagerModule, getApplicationProvider));
  }

  /**
   * Fills the activity's injected members from the providers. On repeated calls, scoped providers
   * give the same objects, while unscoped ones are fetched again.
   */
  @Override
  public void inject(SetupActivity setupActivity) {
    setupActivityMembersInjector.injectMembers(setupActivity);
  }

  /**
   * Returns the cached handlers, the same instance inject() hands to the activity.
   */
  @Override
  public SetupActivityActionHandlers getActionHandlers() {
    return getSetupActivityActionHandlersProvider.get();
  }

  @Override
  public LocalBroadcastManager getLocalBroadcastManager() {
    return getLocalBroadcastManagerProvider.get();
  }

  /**
   * Goes to the ApplicationComponent on every call; this component holds no copy.
   */
  @Override
  public BluetoothCoordinator getBluetoothCoordinator() {
    return getBluetoothCoordinatorProvider.get();
  }

  /**
   * Like getBluetoothCoordinator(), delegates to the parent on each call and throws if the parent
   * returns null.
   */
  @Override
  public SharedPreferences getSharedPreferences() {
    return getSharedPreferencesProvider.get();
  }

  /**
   * Collects what build() needs. Every setter rejects null with a NullPointerException and returns
   * the builder for chaining, and calling a setter twice keeps the last value.
   */
  public static final class Builder {
    private SetupActivityActionHandlerModule setupActivityActionHandlerModule;

    private SetupAnimatorManagerModule setupAnimatorManagerModule;

    private LocalBroadcastManagerModule localBroadcastManagerModule;

    private LoginManagerModule loginManagerModule;

    private ApplicationComponent applicationComponent;

    private LifecycleProviderModule lifecycleProviderModule;

    private Builder() {
    }

    /**
     * Four modules have no-argument defaults that are created here when unset. The lifecycle
     * module and the ApplicationComponent have no default: for example, building with only an
     * ApplicationComponent throws an IllegalStateException naming LifecycleProviderModule. Calling
     * build() twice on one Builder gives components that share the same module objects but not
     * their scoped instances.
     */
    public SetupActivityComponent build() {
      if (loginManagerModule == null) {
        this.loginManagerModule = new LoginManagerModule();
      }
      if (lifecycleProviderModule == null) {
        throw new IllegalStateException(LifecycleProviderModule.class.getCanonicalName() + " must be set");
      }
      if (setupActivityActionHandlerModule == null) {
        this.setupActivityActionHandlerModule = new SetupActivityActionHandlerModule();
      }
      if (setupAnimatorManagerModule == null) {
        this.setupAnimatorManagerModule = new SetupAnimatorManagerModule();
      }
      if (localBroadcastManagerModule == null) {
        this.localBroadcastManagerModule = new LocalBroadcastManagerModule();
      }
      if (applicationComponent == null) {
        throw new IllegalStateException(ApplicationComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerSetupActivityComponent(this);
    }

    public Builder setupActivityActionHandlerModule(
        SetupActivityActionHandlerModule setupActivityActionHandlerModule) {
      this.setupActivityActionHandlerModule = Preconditions.checkNotNull(setupActivityActionHandlerModule);
      return this;
    }

    public Builder lifecycleProviderModule(LifecycleProviderModule lifecycleProviderModule) {
      this.lifecycleProviderModule = Preconditions.checkNotNull(lifecycleProviderModule);
      return this;
    }

    public Builder localBroadcastManagerModule(
        LocalBroadcastManagerModule localBroadcastManagerModule) {
      this.localBroadcastManagerModule = Preconditions.checkNotNull(localBroadcastManagerModule);
      return this;
    }

    public Builder loginManagerModule(LoginManagerModule loginManagerModule) {
      this.loginManagerModule = Preconditions.checkNotNull(loginManagerModule);
      return this;
    }

    /**
     * Required; build() throws IllegalStateException when this was never set.
     */
    public Builder applicationComponent(ApplicationComponent applicationComponent) {
      this.applicationComponent = Preconditions.checkNotNull(applicationComponent);
      return this;
    }
  }
}
