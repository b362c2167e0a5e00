/*
 * Sets ProfileFragment's userCoordinator, accessoryCoordinator and obAccountManager fields from
 * three providers. create or the constructor stores the providers. Each injectMembers call then
 * asks every provider for a value and assigns it, in that order. Whether the same instances come
 * back on each call depends on the providers.
 */
package com.telnetec.obiwan.presenters.profile;

import com.telnetec.obiwan.coordinator.AccessoryCoordinator;
import com.telnetec.obiwan.coordinator.user.UserCoordinator;
import com.telnetec.obiwan.interactors.application.OBAccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger injector that assigns ProfileFragment's coordinator and account manager fields.
 */
public final class ProfileFragment_MembersInjector implements MembersInjector<ProfileFragment> {
  private final Provider<UserCoordinator> userCoordinatorProvider;
  private final Provider<AccessoryCoordinator> accessoryCoordinatorProvider;
  private final Provider<OBAccountManager> obAccountManagerProvider;

  public ProfileFragment_MembersInjector(
      Provider<UserCoordinator> userCoordinatorProvider,
      Provider<AccessoryCoordinator> accessoryCoordinatorProvider,
      Provider<OBAccountManager> obAccountManagerProvider) {
    // These asserts run only when assertions are enabled; otherwise a null provider is stored and
    // fails later, inside injectMembers.
    assert userCoordinatorProvider != null;
    this.userCoordinatorProvider = userCoordinatorProvider;
    assert accessoryCoordinatorProvider != null;
    this.accessoryCoordinatorProvider = accessoryCoordinatorProvider;
    assert obAccountManagerProvider != null;
    this.obAccountManagerProvider = obAccountManagerProvider;
  }

  public static MembersInjector<ProfileFragment> create(
      Provider<UserCoordinator> userCoordinatorProvider,
      Provider<AccessoryCoordinator> accessoryCoordinatorProvider,
      Provider<OBAccountManager> obAccountManagerProvider) {
    return new ProfileFragment_MembersInjector(
        userCoordinatorProvider, accessoryCoordinatorProvider, obAccountManagerProvider);
  }

  @Override
  public void injectMembers(ProfileFragment instance) {
    // A null target fails at once, before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The fields are written directly, so they must stay visible from this package.
    instance.userCoordinator = userCoordinatorProvider.get();
    instance.accessoryCoordinator = accessoryCoordinatorProvider.get();
    instance.obAccountManager = obAccountManagerProvider.get();
  }
}
