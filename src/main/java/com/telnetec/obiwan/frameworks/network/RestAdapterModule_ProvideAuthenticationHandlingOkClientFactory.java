/*
 * Factory that builds the authenticated OkClient. Each get() pulls one value from each of five
 * providers and passes them to RestAdapterModule.provideAuthenticationHandlingOkClient. Nothing is
 * cached here, so every get() calls the module again and sets a new authenticator on whatever
 * OkHttpClient its provider returns.
 */
package com.telnetec.obiwan.frameworks.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.telnetec.obiwan.frameworks.util.CredsUtil;
import com.squareup.okhttp.OkHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit.client.OkClient;

public final class RestAdapterModule_ProvideAuthenticationHandlingOkClientFactory implements Factory<OkClient> {
  private final RestAdapterModule module;
  private final Provider<Context> contextProvider;
  private final Provider<OkHttpClient> okHttpClientProvider;
  private final Provider<CredsUtil> credsUtilProvider;
  private final Provider<Gson> gsonProvider;
  private final Provider<SharedPreferences> sharedPrefsProvider;

  public RestAdapterModule_ProvideAuthenticationHandlingOkClientFactory(RestAdapterModule module,
      Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<CredsUtil> credsUtilProvider,
      Provider<Gson> gsonProvider,
      Provider<SharedPreferences> sharedPrefsProvider) {
    // These asserts reject a null module or provider only when Java assertions are enabled.
    // Otherwise a null shows up later as a NullPointerException in get().
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert okHttpClientProvider != null;
    this.okHttpClientProvider = okHttpClientProvider;
    assert credsUtilProvider != null;
    this.credsUtilProvider = credsUtilProvider;
    assert gsonProvider != null;
    this.gsonProvider = gsonProvider;
    assert sharedPrefsProvider != null;
    this.sharedPrefsProvider = sharedPrefsProvider;
  }

  @Override public OkClient get() {
    // Arguments are taken from the providers in parameter order. checkNotNull throws
    // NullPointerException with this message if the module method returns null.
    return Preconditions.checkNotNull(
        module.provideAuthenticationHandlingOkClient(contextProvider.get(), okHttpClientProvider.get(), credsUtilProvider.get(), gsonProvider.get(), sharedPrefsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point that does the same as the constructor.
   */
  public static Factory<OkClient> create(RestAdapterModule module,
      Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<CredsUtil> credsUtilProvider,
      Provider<Gson> gsonProvider,
      Provider<SharedPreferences> sharedPrefsProvider) {
    return new RestAdapterModule_ProvideAuthenticationHandlingOkClientFactory(module, contextProvider, okHttpClientProvider, credsUtilProvider, gsonProvider, sharedPrefsProvider);
  }
}
