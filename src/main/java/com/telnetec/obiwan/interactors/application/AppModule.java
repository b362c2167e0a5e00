package com.telnetec.obiwan.interactors.application;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.analytics.MixpanelAnalytics;
import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;
import com.telnetec.obiwan.coordinator.LegacyEventWrapper;

/**
 * Inject application wide objects, such as Application.
 * <p/>
 * {@link ApplicationComponent ApplicationComponent}.
 *
 */
public class AppModule {

    /**
     * The one Application handed in at construction; GetContext and provideContext both return it,
     * so every Context consumer gets the application context rather than an activity.
     */
    private Application context;

    public AppModule(Application context) {
        this.context = context;
    }

    /**
     * {@link ApplicationComponent#getApplication() ApplicationComponent.getApplication()}
     *
     * @return application {@link Context application context}
     */
    @Deprecated
    Application GetContext() {
        return context;
    }

    /**
     * Provides the application as a plain {@link Context}.
     *
     * @return application {@link Context context}
     */
    Context provideContext() {
        return context;
    }

    /**
     * {@link ApplicationComponent#getResources() ApplicationComponent.getResources()}
     *
     * @return {@link Resources application resources}
     */
    Resources getResources(Application context) {
        // Reads resources from the Application argument, not from the field.
        return context.getResources();
    }

    /**
     * Creates the legacy event wrapper.
     *
     * @return legacy event wrapper
     */
    LegacyEventWrapper provideLegacyEventWrapper(Context context,
                                                 BluetoothCoordinator coordinator,
                                                 PttDeviceSwitcher switcher) {
        // Builds a new wrapper on every call; this method keeps no reference to it.
        return new LegacyEventWrapper(context, coordinator, switcher);
    }

    /**
     * Each call creates a separate MixpanelAnalytics; nothing here reuses an earlier instance.
     */
    Analytics provideAnalytics(Context context) {
        return new MixpanelAnalytics(context);
    }
}
