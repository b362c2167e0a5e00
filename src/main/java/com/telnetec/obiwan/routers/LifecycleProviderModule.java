/*
 * Wraps a Navi-enabled activity in an RxLifecycle provider of activity events, built once when the
 * module is constructed.
 */
package com.telnetec.obiwan.routers;

import com.trello.navi.NaviComponent;
import com.trello.rxlifecycle.LifecycleProvider;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.navi.NaviLifecycle;

/**
 * Maintains trello lifecycle provider
 */

public class LifecycleProviderModule {

    private final LifecycleProvider<ActivityEvent> activityEventLifecycleProvider;

    public LifecycleProviderModule(NaviComponent activity) {
        activityEventLifecycleProvider = NaviLifecycle.createActivityLifecycleProvider(activity);
    }

    /**
     * Package-private; returns the same provider instance on every call.
     */
    LifecycleProvider<ActivityEvent> getActivityLifecycleProvider() {
        return activityEventLifecycleProvider;
    }
}
