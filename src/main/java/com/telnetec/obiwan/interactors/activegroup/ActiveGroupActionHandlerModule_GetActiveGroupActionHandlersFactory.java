/*
 * Adapts the module's provider method to a Dagger Factory. It keeps the module and three
 * providers. Each get() pulls a value from every provider, passes them to the module, and throws a
 * NullPointerException if the module returns null. The component obtains the factory through the
 * static create method. Any caching of the result comes from wrapping the factory, not from the
 * factory itself.
 */
package com.telnetec.obiwan.interactors.activegroup;

import android.content.SharedPreferences;

import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.presenters.activegroup.ActiveGroupActionHandlers;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ActiveGroupActionHandlerModule_GetActiveGroupActionHandlersFactory implements Factory<ActiveGroupActionHandlers> {
  private final ActiveGroupActionHandlerModule module;
  private final Provider<TelneTecApi> telneTecApiProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;
  private final Provider<Analytics> analyticsProvider;

  public ActiveGroupActionHandlerModule_GetActiveGroupActionHandlersFactory(
      ActiveGroupActionHandlerModule module,
      Provider<TelneTecApi> telneTecApiProvider,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<Analytics> analyticsProvider) {  
    // Asserts run only with assertions enabled; without them, a null argument is accepted here and
    // fails only later when get() dereferences it.
    assert module != null;
    this.module = module;
    assert telneTecApiProvider != null;
    this.telneTecApiProvider = telneTecApiProvider;
    assert sharedPreferencesProvider != null;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public ActiveGroupActionHandlers get() {  
    // Nothing is cached here, so every call invokes the module again and returns a new handlers
    // object.
    return
        Preconditions.checkNotNull(
            module.getActiveGroupActionHandlers(
                telneTecApiProvider.get(),
                sharedPreferencesProvider.get(),
                analyticsProvider.get()),
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ActiveGroupActionHandlers> create(
      ActiveGroupActionHandlerModule module,
      Provider<TelneTecApi> telneTecApiProvider,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<Analytics> analyticsProvider) {  
    return new ActiveGroupActionHandlerModule_GetActiveGroupActionHandlersFactory(module, telneTecApiProvider, sharedPreferencesProvider, analyticsProvider);
  }
}
