/*
 * Dagger injector for InvitationsFragment that sets pttDeviceSwitcher from its provider on each
 * injectMembers call; onAttach reaches it through the application component.
 */
package com.telnetec.obiwan.presenters.invitations;

import com.telnetec.obiwan.PttDeviceSwitcher;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class InvitationsFragment_MembersInjector implements MembersInjector<InvitationsFragment> {
  private final Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider;

  public InvitationsFragment_MembersInjector(Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider) {
    assert pttDeviceSwitcherProvider != null;
    this.pttDeviceSwitcherProvider = pttDeviceSwitcherProvider;
  }

  public static MembersInjector<InvitationsFragment> create(
      Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider) {
    return new InvitationsFragment_MembersInjector(pttDeviceSwitcherProvider);
  }

  @Override
  public void injectMembers(InvitationsFragment instance) {
    // A null fragment is rejected before the provider is asked for anything.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.pttDeviceSwitcher = pttDeviceSwitcherProvider.get();
  }
}
