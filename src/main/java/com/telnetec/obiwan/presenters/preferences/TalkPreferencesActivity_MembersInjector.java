/*
 * Dagger members injector that sets a TalkPreferencesActivity's userCoordinator field from the
 * provider given to its constructor.
 */
package com.telnetec.obiwan.presenters.preferences;

import com.telnetec.obiwan.coordinator.user.UserCoordinator;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TalkPreferencesActivity_MembersInjector implements MembersInjector<TalkPreferencesActivity> {
  private final Provider<UserCoordinator> userCoordinatorProvider;

  public TalkPreferencesActivity_MembersInjector(Provider<UserCoordinator> userCoordinatorProvider) {  
    // This check runs only when Java assertions are enabled.
    assert userCoordinatorProvider != null;
    this.userCoordinatorProvider = userCoordinatorProvider;
  }

  public static MembersInjector<TalkPreferencesActivity> create(Provider<UserCoordinator> userCoordinatorProvider) {  
      return new TalkPreferencesActivity_MembersInjector(userCoordinatorProvider);
  }

  @Override
  public void injectMembers(TalkPreferencesActivity instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is asked on each injection, so whether activities share one UserCoordinator
    // depends on the provider's scope.
    instance.userCoordinator = userCoordinatorProvider.get();
  }

  
}
