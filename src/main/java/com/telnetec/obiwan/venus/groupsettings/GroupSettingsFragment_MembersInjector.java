/*
 * Dagger members injector for GroupSettingsFragment: it keeps one provider for each coordinator,
 * and injectMembers assigns a value from each provider to the fragment's protected fields. A null
 * instance throws NullPointerException. The constructor checks its providers only through assert,
 * which does nothing unless assertions are enabled.
 */
package com.telnetec.obiwan.venus.groupsettings;

import com.telnetec.obiwan.coordinator.GroupsCoordinator;
import com.telnetec.obiwan.coordinator.user.UserCoordinator;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GroupSettingsFragment_MembersInjector implements MembersInjector<GroupSettingsFragment> {
  private final Provider<GroupsCoordinator> groupsCoordinatorProvider;

  private final Provider<UserCoordinator> userCoordinatorProvider;

  public GroupSettingsFragment_MembersInjector(
      Provider<GroupsCoordinator> groupsCoordinatorProvider,
      Provider<UserCoordinator> userCoordinatorProvider) {
    assert groupsCoordinatorProvider != null;
    this.groupsCoordinatorProvider = groupsCoordinatorProvider;
    assert userCoordinatorProvider != null;
    this.userCoordinatorProvider = userCoordinatorProvider;
  }

  public static MembersInjector<GroupSettingsFragment> create(
      Provider<GroupsCoordinator> groupsCoordinatorProvider,
      Provider<UserCoordinator> userCoordinatorProvider) {
    return new GroupSettingsFragment_MembersInjector(
        groupsCoordinatorProvider, userCoordinatorProvider);
  }

  @Override
  public void injectMembers(GroupSettingsFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get() is called on every injection, so whether the same coordinator comes back depends on
    // how the provider is scoped.
    instance.groupsCoordinator = groupsCoordinatorProvider.get();
    instance.userCoordinator = userCoordinatorProvider.get();
  }

}
