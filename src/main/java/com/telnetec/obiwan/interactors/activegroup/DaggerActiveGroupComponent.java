/*
 * Wires the dependencies of ActiveGroupFragment. The builder requires an ApplicationComponent and
 * creates the module itself. initialize wraps the application component's API client, preferences
 * and analytics getters as providers. These feed the module factory, which is wrapped in
 * ScopedProvider so that one ActiveGroupActionHandlers is built lazily and reused for the life of
 * this component. inject passes the fragment to a members injector that reads from that scoped
 * provider.
 */
package com.telnetec.obiwan.interactors.activegroup;

import android.content.SharedPreferences;

import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.interactors.application.ApplicationComponent;
import com.telnetec.obiwan.presenters.activegroup.ActiveGroupActionHandlers;
import com.telnetec.obiwan.presenters.activegroup.ActiveGroupFragment;
import com.telnetec.obiwan.presenters.activegroup.ActiveGroupFragment_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerActiveGroupComponent implements ActiveGroupComponent {
  private Provider<TelneTecApi> getTelneTecApiProvider;
  private Provider<SharedPreferences> getSharedPreferencesProvider;
  private Provider<Analytics> getAnalyticsProvider;
  private Provider<ActiveGroupActionHandlers> getActiveGroupActionHandlersProvider;
  private MembersInjector<ActiveGroupFragment> activeGroupFragmentMembersInjector;

  private DaggerActiveGroupComponent(Builder builder) {  
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  private void initialize(final Builder builder) {  
    this.getTelneTecApiProvider = new Factory<TelneTecApi>() {
      // Captured when initialize runs, so later changes to the builder do not affect providers
      // that already exist.
      private final ApplicationComponent applicationComponent = builder.applicationComponent;

      @Override
      public TelneTecApi get() {
        // A null from the application component fails here, when get() is called, not at build
        // time.
        return Preconditions.checkNotNull(
            applicationComponent.getTelneTecApi(),
            "Cannot return null from a non-@Nullable component method");
      }
    };
    this.getSharedPreferencesProvider = new Factory<SharedPreferences>() {
      private final ApplicationComponent applicationComponent = builder.applicationComponent;

      @Override
      public SharedPreferences get() {
        return Preconditions.checkNotNull(
            applicationComponent.getSharedPreferences(),
            "Cannot return null from a non-@Nullable component method");
      }
    };
    this.getAnalyticsProvider = new Factory<Analytics>() {
      private final ApplicationComponent applicationComponent = builder.applicationComponent;

      @Override
      public Analytics get() {
        return Preconditions.checkNotNull(
            applicationComponent.getAnalytics(),
            "Cannot return null from a non-@Nullable component method");
      }
    };
    // ScopedProvider builds the handlers on first use and then returns that same instance to every
    // later inject on this component; a new component builds its own.
    this.getActiveGroupActionHandlersProvider = ScopedProvider.create(ActiveGroupActionHandlerModule_GetActiveGroupActionHandlersFactory.create(builder.activeGroupActionHandlerModule, getTelneTecApiProvider, getSharedPreferencesProvider, getAnalyticsProvider));
    this.activeGroupFragmentMembersInjector = ActiveGroupFragment_MembersInjector.create(getActiveGroupActionHandlersProvider);
  }

  @Override
  public void inject(ActiveGroupFragment activeGroupFragment) {  
    activeGroupFragmentMembersInjector.injectMembers(activeGroupFragment);
  }

  public static final class Builder {
    private ApplicationComponent applicationComponent;
    private ActiveGroupActionHandlerModule activeGroupActionHandlerModule;

    private Builder() {  
    }

    public ActiveGroupComponent build() {  
      // The builder has no setter for the module, so build always creates a default module here.
      if (activeGroupActionHandlerModule == null) {
        this.activeGroupActionHandlerModule = new ActiveGroupActionHandlerModule();
      }
      // Calling build() without first setting applicationComponent throws an
      // IllegalStateException.
      if (applicationComponent == null) {
        throw new IllegalStateException(ApplicationComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerActiveGroupComponent(this);
    }

    public Builder applicationComponent(ApplicationComponent applicationComponent) {  
      // A null argument throws at once, rather than being caught later by the check in build().
      this.applicationComponent = Preconditions.checkNotNull(applicationComponent);
      return this;
    }
  }
}
