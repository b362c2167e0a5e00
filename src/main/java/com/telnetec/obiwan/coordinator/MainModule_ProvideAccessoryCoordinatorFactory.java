/*
 * Builds an AccessoryCoordinator by pulling each dependency from its Provider and passing them all
 * to MainModule.provideAccessoryCoordinator. The constructor only stores the module and the seven
 * providers, and nothing is resolved until get() runs. Every get() call asks each provider again
 * and produces a new coordinator. The static create method returns the same factory as the
 * constructor.
 */
package com.telnetec.obiwan.coordinator;

import android.content.Context;

import com.telnetec.obiwan.PttCoordinator;
import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.api.ApiCoordinator;
import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;
import com.telnetec.obiwan.coordinator.eventbus.RxBus;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_ProvideAccessoryCoordinatorFactory implements Factory<AccessoryCoordinator> {
    private final MainModule module;
    private final Provider<Context> contextProvider;
    private final Provider<ApiCoordinator> apiCoordinatorProvider;
    private final Provider<BluetoothCoordinator> bluetoothCoordinatorProvider;
    private final Provider<NotificationCoordinator> notificationCoordinatorProvider;
    private final Provider<RxBus> rxBusProvider;
    private final Provider<PttCoordinator> pttCoordinatorProvider;
    private final Provider<Analytics> analyticsProvider;

    public MainModule_ProvideAccessoryCoordinatorFactory(MainModule module,
            Provider<Context> contextProvider,
            Provider<ApiCoordinator> apiCoordinatorProvider,
            Provider<BluetoothCoordinator> bluetoothCoordinatorProvider,
            Provider<NotificationCoordinator> notificationCoordinatorProvider,
            Provider<RxBus> rxBusProvider,
            Provider<PttCoordinator> pttCoordinatorProvider,
            Provider<Analytics> analyticsProvider) {
        // These assert checks run only when assertions are enabled. Otherwise a null is stored
        // here and only fails later, at the first get().
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert apiCoordinatorProvider != null;
        this.apiCoordinatorProvider = apiCoordinatorProvider;
        assert bluetoothCoordinatorProvider != null;
        this.bluetoothCoordinatorProvider = bluetoothCoordinatorProvider;
        assert notificationCoordinatorProvider != null;
        this.notificationCoordinatorProvider = notificationCoordinatorProvider;
        assert rxBusProvider != null;
        this.rxBusProvider = rxBusProvider;
        assert pttCoordinatorProvider != null;
        this.pttCoordinatorProvider = pttCoordinatorProvider;
        assert analyticsProvider != null;
        this.analyticsProvider = analyticsProvider;
    }

    @Override
    public AccessoryCoordinator get() {
        return Preconditions.checkNotNull(
                module.provideAccessoryCoordinator(contextProvider.get(),
                        apiCoordinatorProvider.get(),
                        bluetoothCoordinatorProvider.get(),
                        notificationCoordinatorProvider.get(),
                        rxBusProvider.get(),
                        pttCoordinatorProvider.get(),
                        analyticsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Equivalent to the constructor; it returns the result typed as Factory<AccessoryCoordinator>,
     * so callers only see that interface.
     */
    public static Factory<AccessoryCoordinator> create(MainModule module,
            Provider<Context> contextProvider,
            Provider<ApiCoordinator> apiCoordinatorProvider,
            Provider<BluetoothCoordinator> bluetoothCoordinatorProvider,
            Provider<NotificationCoordinator> notificationCoordinatorProvider,
            Provider<RxBus> rxBusProvider,
            Provider<PttCoordinator> pttCoordinatorProvider,
            Provider<Analytics> analyticsProvider) {
        return new MainModule_ProvideAccessoryCoordinatorFactory(module, contextProvider, apiCoordinatorProvider, bluetoothCoordinatorProvider, notificationCoordinatorProvider, rxBusProvider, pttCoordinatorProvider, analyticsProvider);
    }
}
