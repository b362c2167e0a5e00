/*
 * Dagger MembersInjector for MainActivity: holds providers for the PTT device switcher and
 * analytics, and injectMembers assigns the value each provider returns into the activity's fields.
 */
package com.telnetec.obiwan.presenters.main;

import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.analytics.Analytics;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider;
  private final Provider<Analytics> analyticsProvider;

  public MainActivity_MembersInjector(
      Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider,
      Provider<Analytics> analyticsProvider) {
    // These asserts run only when JVM assertions are enabled; otherwise a null provider fails
    // later, inside injectMembers.
    assert pttDeviceSwitcherProvider != null;
    this.pttDeviceSwitcherProvider = pttDeviceSwitcherProvider;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider,
      Provider<Analytics> analyticsProvider) {
    return new MainActivity_MembersInjector(pttDeviceSwitcherProvider, analyticsProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Writes straight to the fields, so they must be visible from this package and cannot be
    // private.
    instance.pttDeviceSwitcher = pttDeviceSwitcherProvider.get();
    instance.analytics = analyticsProvider.get();
  }
}
