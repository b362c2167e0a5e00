/*
 * Supplies the activity lifecycle provider through Dagger's Factory interface by delegating each
 * get() to the wrapped module and rejecting a null result.
 */
package com.telnetec.obiwan.routers;

import com.trello.rxlifecycle.LifecycleProvider;
import com.trello.rxlifecycle.android.ActivityEvent;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LifecycleProviderModule_GetActivityLifecycleProviderFactory implements Factory<LifecycleProvider<ActivityEvent>> {
    private final LifecycleProviderModule module;

    public LifecycleProviderModule_GetActivityLifecycleProviderFactory(LifecycleProviderModule module) {
        // The assert is checked only when assertions are enabled; otherwise a null module fails
        // with a NullPointerException on the first get().
        assert module != null;
        this.module = module;
    }

    @Override
    public LifecycleProvider<ActivityEvent> get() {
        // Preconditions.checkNotNull throws a NullPointerException carrying this message if the
        // module returns null.
        return Preconditions.checkNotNull(
                module.getActivityLifecycleProvider(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<LifecycleProvider<ActivityEvent>> create(LifecycleProviderModule module) {
        return new LifecycleProviderModule_GetActivityLifecycleProviderFactory(module);
    }
}
