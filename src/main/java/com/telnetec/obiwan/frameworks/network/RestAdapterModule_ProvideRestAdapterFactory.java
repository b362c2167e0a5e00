/*
 * Factory that supplies the RestAdapter. Each get() pulls an Application, OkClient, Gson,
 * SharedPreferences and PhoneUtil from its providers and passes them to
 * RestAdapterModule.provideRestAdapter. That method reads the "obServer" preference when called,
 * so each get() uses the server saved at that moment and updates Constants.TELNETEC_BASE_URL.
 */
package com.telnetec.obiwan.frameworks.network;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.telnetec.obiwan.frameworks.util.PhoneUtil;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public final class RestAdapterModule_ProvideRestAdapterFactory implements Factory<RestAdapter> {
  private final RestAdapterModule module;
  private final Provider<Application> contextProvider;
  private final Provider<OkClient> okClientProvider;
  private final Provider<Gson> gsonProvider;
  private final Provider<SharedPreferences> sharedPrefsProvider;
  private final Provider<PhoneUtil> phoneUtilProvider;

  public RestAdapterModule_ProvideRestAdapterFactory(RestAdapterModule module,
      Provider<Application> contextProvider,
      Provider<OkClient> okClientProvider,
      Provider<Gson> gsonProvider,
      Provider<SharedPreferences> sharedPrefsProvider,
      Provider<PhoneUtil> phoneUtilProvider) {
    // These null checks apply only when Java assertions are enabled.
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert okClientProvider != null;
    this.okClientProvider = okClientProvider;
    assert gsonProvider != null;
    this.gsonProvider = gsonProvider;
    assert sharedPrefsProvider != null;
    this.sharedPrefsProvider = sharedPrefsProvider;
    assert phoneUtilProvider != null;
    this.phoneUtilProvider = phoneUtilProvider;
  }

  @Override public RestAdapter get() {
    // All five providers are read in parameter order before the module method runs. A null
    // RestAdapter throws NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideRestAdapter(contextProvider.get(), okClientProvider.get(), gsonProvider.get(), sharedPrefsProvider.get(), phoneUtilProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point that does the same as the constructor.
   */
  public static Factory<RestAdapter> create(RestAdapterModule module,
      Provider<Application> contextProvider,
      Provider<OkClient> okClientProvider,
      Provider<Gson> gsonProvider,
      Provider<SharedPreferences> sharedPrefsProvider,
      Provider<PhoneUtil> phoneUtilProvider) {
    return new RestAdapterModule_ProvideRestAdapterFactory(module, contextProvider, okClientProvider, gsonProvider, sharedPrefsProvider, phoneUtilProvider);
  }
}
