/*
 * Yields a NotificationCoordinator on each get() by passing the Context from its provider to
 * MainModule.provideNotificationCoordinator. The constructor only stores the module and provider.
 */
package com.telnetec.obiwan.coordinator;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_ProvideNotificationCoordinatorFactory implements Factory<NotificationCoordinator> {
    private final MainModule module;
    private final Provider<Context> contextProvider;

    public MainModule_ProvideNotificationCoordinatorFactory(MainModule module,
            Provider<Context> contextProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public NotificationCoordinator get() {
        // The context is resolved per call, and every call creates a fresh notification
        // coordinator; a null from the module method throws with the given message.
        return Preconditions.checkNotNull(
                module.provideNotificationCoordinator(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<NotificationCoordinator> create(MainModule module,
            Provider<Context> contextProvider) {
        return new MainModule_ProvideNotificationCoordinatorFactory(module, contextProvider);
    }
}
