/*
 * Sets the three injected fields of a VoyagerStreamPublisher from their providers, taking one
 * value from each provider every time injectMembers runs; create is a static factory over the
 * constructor.
 */
package com.telnetec.obiwan.frameworks.audio.tx;

import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.frameworks.util.PhoneUtil;
import com.squareup.okhttp.OkHttpClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VoyagerStreamPublisher_MembersInjector implements MembersInjector<VoyagerStreamPublisher> {
  private final Provider<OkHttpClient> okHttpClientProvider;
  private final Provider<Analytics> analyticsProvider;
  private final Provider<PhoneUtil> phoneUtilProvider;

  public VoyagerStreamPublisher_MembersInjector(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<Analytics> analyticsProvider,
      Provider<PhoneUtil> phoneUtilProvider) {
    // These checks run only when Java assertions are enabled; otherwise a null provider is
    // accepted and fails later at get().
    assert okHttpClientProvider != null;
    this.okHttpClientProvider = okHttpClientProvider;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
    assert phoneUtilProvider != null;
    this.phoneUtilProvider = phoneUtilProvider;
  }

  public static MembersInjector<VoyagerStreamPublisher> create(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<Analytics> analyticsProvider,
      Provider<PhoneUtil> phoneUtilProvider) {
    return new VoyagerStreamPublisher_MembersInjector(
        okHttpClientProvider, analyticsProvider, phoneUtilProvider);
  }

  @Override
  public void injectMembers(VoyagerStreamPublisher instance) {
    // A null target is rejected explicitly before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Writing the fields directly needs them to be non-private and needs this class to share their
    // package.
    instance.okHttpClient = okHttpClientProvider.get();
    instance.analytics = analyticsProvider.get();
    instance.phoneUtil = phoneUtilProvider.get();
  }
}
