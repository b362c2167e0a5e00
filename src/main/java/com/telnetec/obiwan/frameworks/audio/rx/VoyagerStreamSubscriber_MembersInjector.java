/*
 * Dagger members injector that fills the two injected fields of a VoyagerStreamSubscriber from
 * providers. Each injectMembers call asks both providers again, so whether instances are shared
 * depends on how the providers are scoped.
 */
package com.telnetec.obiwan.frameworks.audio.rx;

import com.telnetec.obiwan.analytics.Analytics;
import com.squareup.okhttp.OkHttpClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VoyagerStreamSubscriber_MembersInjector
    implements MembersInjector<VoyagerStreamSubscriber> {
  private final Provider<OkHttpClient> okHttpClientProvider;
  private final Provider<Analytics> analyticsProvider;

  public VoyagerStreamSubscriber_MembersInjector(
      Provider<OkHttpClient> okHttpClientProvider, Provider<Analytics> analyticsProvider) {
    // These asserts check only when assertions are enabled; otherwise null providers are stored
    // unchecked.
    assert okHttpClientProvider != null;
    this.okHttpClientProvider = okHttpClientProvider;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
  }

  public static MembersInjector<VoyagerStreamSubscriber> create(
      Provider<OkHttpClient> okHttpClientProvider, Provider<Analytics> analyticsProvider) {
    return new VoyagerStreamSubscriber_MembersInjector(okHttpClientProvider, analyticsProvider);
  }

  @Override
  public void injectMembers(VoyagerStreamSubscriber instance) {
    // A null instance fails at once with NullPointerException, before either provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.okHttpClient = okHttpClientProvider.get();
    instance.analytics = analyticsProvider.get();
  }
}
