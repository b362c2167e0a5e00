/*
 * Fills an OBNetworkMonitorService's HTTP client and PTT device switcher from two stored
 * providers. Each injectMembers call asks both providers again and replaces both fields with what
 * they return.
 */
package com.telnetec.obiwan.interactors.network;

import com.telnetec.obiwan.PttDeviceSwitcher;
import com.squareup.okhttp.OkHttpClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class OBNetworkMonitorService_MembersInjector implements MembersInjector<OBNetworkMonitorService> {
  private final Provider<OkHttpClient> okHttpClientProvider;
  private final Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider;

  public OBNetworkMonitorService_MembersInjector(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider) {
    assert okHttpClientProvider != null;
    this.okHttpClientProvider = okHttpClientProvider;
    assert pttDeviceSwitcherProvider != null;
    this.pttDeviceSwitcherProvider = pttDeviceSwitcherProvider;
  }

  public static MembersInjector<OBNetworkMonitorService> create(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<PttDeviceSwitcher> pttDeviceSwitcherProvider) {
    return new OBNetworkMonitorService_MembersInjector(okHttpClientProvider, pttDeviceSwitcherProvider);
  }

  @Override
  public void injectMembers(OBNetworkMonitorService instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.okHttpClient = okHttpClientProvider.get();
    // onHandleIntent calls getCurrentPttDevice on this field right after injecting itself, and
    // retryAttempt then uses okHttpClient, so both must be set by then.
    instance.pttDeviceSwitcher = pttDeviceSwitcherProvider.get();
  }
}
