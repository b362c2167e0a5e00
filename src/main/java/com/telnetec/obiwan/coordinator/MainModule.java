/*
 * A Dagger module that binds each coordinator interface to its concrete implementation, built from
 * dependencies that Dagger resolves. None of these methods carries a scope annotation, so each
 * request for a type runs its method again and builds a new instance. For example, each injected
 * AccessoryCoordinator sets up its own event subscriptions, and each RxBus request gets a new
 * DefaultRxBus.
 */
package com.telnetec.obiwan.coordinator;

import android.content.Context;

import com.telnetec.obiwan.DefaultPttCoordinator;
import com.telnetec.obiwan.DefaultPttDeviceSwitcher;
import com.telnetec.obiwan.PttCoordinator;
import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.api.ApiCoordinator;
import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;
import com.telnetec.obiwan.bluetooth.VoyagerPttDevice;
import com.telnetec.obiwan.coordinator.eventbus.DefaultRxBus;
import com.telnetec.obiwan.coordinator.eventbus.RxBus;
import com.telnetec.obiwan.coordinator.location.DefaultLocationCoordinator;
import com.telnetec.obiwan.coordinator.location.LocationCoordinator;
import com.telnetec.obiwan.coordinator.user.DefaultUserCoordinator;
import com.telnetec.obiwan.coordinator.user.UserCoordinator;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.frameworks.util.PhoneUtil;
import com.telnetec.obiwan.internalptt.AppTalkPttDevice;
import com.telnetec.obiwan.internalptt.InternalPttDevice;

import dagger.Module;
import dagger.Provides;

@Module
public class MainModule {

    /**
     * Dagger supplies all seven dependencies, and the returned coordinator starts listening to
     * accessory and user events as soon as it is constructed.
     */
    @Provides
    AccessoryCoordinator provideAccessoryCoordinator(Context context, ApiCoordinator apiCoordinator, BluetoothCoordinator bluetoothCoordinator, NotificationCoordinator notificationCoordinator, RxBus rxBus, PttCoordinator pttCoordinator, Analytics analytics) {
        return new LiveAccessoryCoordinator(context, apiCoordinator, bluetoothCoordinator, notificationCoordinator, rxBus, pttCoordinator, analytics);
    }

    @Provides
    NotificationCoordinator provideNotificationCoordinator(Context context) {
        return new LiveNotificationCoordinator(context);
    }

    @Provides
    GroupsCoordinator provideGroupsCoordinator(ApiCoordinator apiCoordinator, LocalStorage localStorage, RxBus rxBus) {
        return new DefaultGroupsCoordinator(apiCoordinator, localStorage, rxBus);
    }

    @Provides
    LocalStorage provideLocalStorage(Context context) {
        return new SharedPreferencesLocalStorage(context);
    }

    @Provides
    LocationCoordinator provideLocationCoordinator(Context context) {
        return new DefaultLocationCoordinator(context);
    }

    @Provides
    PttDeviceSwitcher providePttDeviceSwitcher(VoyagerPttDevice voyagerPttDevice,
                                               InternalPttDevice internalPttDevice,
                                               AppTalkPttDevice appTalkPttDevice,
                                               BluetoothCoordinator bluetoothCoordinator,
                                               Analytics analytics) {
        return new DefaultPttDeviceSwitcher(voyagerPttDevice, internalPttDevice, appTalkPttDevice, bluetoothCoordinator, analytics);
    }

    @Provides
    PttCoordinator providePttCoordinator(PttDeviceSwitcher pttDeviceSwitcher, Context context, RxBus rxBus) {
        return new DefaultPttCoordinator(pttDeviceSwitcher, context, rxBus);
    }

    @Provides
    UserCoordinator provideUserCoordinator(LocationCoordinator locationCoordinator,
                                           TelneTecApi api,
                                           ApiCoordinator apiCoordinator,
                                           RxBus rxBus,
                                           LocalStorage localStorage) {
        return new DefaultUserCoordinator(locationCoordinator, api, apiCoordinator, rxBus, localStorage);
    }

    @Provides
    RxBus provideRxBus() {
        return new DefaultRxBus();
    }

    @Provides
    PhoneUtil providePhoneUtil(AccessoryCoordinator accessoryCoordinator, PttDeviceSwitcher pttDeviceSwitcher) {
        return new PhoneUtil(accessoryCoordinator, pttDeviceSwitcher);
    }
}
