/*
 * Dagger MembersInjector that fills the pttDeviceSwitcher field of a SingleFragmentActivity from a
 * Provider each time injectMembers runs.
 */
package com.telnetec.obiwan.venus;

import com.telnetec.obiwan.PttDeviceSwitcher;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class SingleFragmentActivity_MembersInjector implements MembersInjector<SingleFragmentActivity> {
 private final Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider;

 public SingleFragmentActivity_MembersInjector(Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider) {  
 assert pttDeviceSwitcherProvider != null;
 this.pttDeviceSwitcherProvider = pttDeviceSwitcherProvider;
 }

 public static MembersInjector<SingleFragmentActivity> create(Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider) {  
    return new SingleFragmentActivity_MembersInjector(pttDeviceSwitcherProvider);
 }

 @Override
 public void injectMembers(SingleFragmentActivity instance) {  
 // A null activity is rejected with NullPointerException before any field is touched.
 if (instance == null) {
 throw new NullPointerException("Cannot inject members into a null reference");
 }
 // Calls get on every injection, so whether activities share one PttDeviceSwitcher depends on how
 // the provider is scoped.
 instance.pttDeviceSwitcher = pttDeviceSwitcherProvider.get();
 }
}
