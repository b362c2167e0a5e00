/*
 * Supplies AddGroupActivity's analytics field from a Provider: create wraps the provider, and
 * injectMembers fills the field for each instance passed in, rejecting null.
 */
package com.telnetec.obiwan.presenters.groups;

import com.telnetec.obiwan.analytics.Analytics;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AddGroupActivity_MembersInjector implements MembersInjector<AddGroupActivity> {
  private final Provider<Analytics> analyticsProvider;

  public AddGroupActivity_MembersInjector(Provider<Analytics> analyticsProvider) {  
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
  }

  public static MembersInjector<AddGroupActivity> create(Provider<Analytics> analyticsProvider) {  
      return new AddGroupActivity_MembersInjector(analyticsProvider);
  }

  @Override
  public void injectMembers(AddGroupActivity instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }  
    // The provider is asked again on every call; whether it returns the same Analytics depends on
    // its binding.
    instance.analytics = analyticsProvider.get();  
  }
  
}
