/*
 * Injects the analytics field of a ModifyGroupActivity from a single Provider, which is stored at
 * construction and queried each time injectMembers runs.
 */
package com.telnetec.obiwan.presenters.groups;

import com.telnetec.obiwan.analytics.Analytics;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ModifyGroupActivity_MembersInjector
    implements MembersInjector<ModifyGroupActivity> {
  private final Provider<Analytics> analyticsProvider;

  public ModifyGroupActivity_MembersInjector(Provider<Analytics> analyticsProvider) {
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
  }

  public static MembersInjector<ModifyGroupActivity> create(Provider<Analytics> analyticsProvider) {
    return new ModifyGroupActivity_MembersInjector(analyticsProvider);
  }

  @Override
  public void injectMembers(ModifyGroupActivity instance) {
    // A null target fails with a NullPointerException before the provider is read.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.analytics = analyticsProvider.get();
  }
}
