/*
 * Runs the app's own services in the test process, which Robolectric would otherwise only record.
 * Every start and bind is posted to the main looper, so callers return first and delivery follows
 * posting order. The static maps are shared by every call: running holds the live instance,
 * started and connections decide when it is destroyed, and pendingStarts with bindsAfterStart make
 * a bind wait until every start asked for before it has reached onStartCommand.
 */
package com.telnetec.obiwan.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The host's part for services: Robolectric records started and bound services but runs none.
 * Like Android, this creates the app's service on its first start or bind, delivers each start
 * to onStartCommand, hands onBind's binder to the connection on the main thread, and destroys the
 * service once it is stopped and unbound.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {
    /**
     * One live instance per component. It is put here before onCreate, and removed only when the
     * service is destroyed.
     */
    private static final Map<ComponentName, Service> running = new HashMap<>();
    /**
     * Only the presence of a key counts: it is set when a start is delivered and cleared by
     * stopService.
     */
    private static final Map<ComponentName, Boolean> started = new HashMap<>();
    /**
     * The component each connection is bound to. Binding the same connection again replaces its
     * entry.
     */
    private static final Map<ServiceConnection, ComponentName> connections = new HashMap<>();
    /**
     * Starts posted but not yet delivered. The key is removed at zero, so containsKey means some
     * start is still outstanding.
     */
    private static final Map<ComponentName, Integer> pendingStarts = new HashMap<>();
    /**
     * Bind runnables held back while a start for the same component is outstanding.
     */
    private static final Map<ComponentName, java.util.List<Runnable>> bindsAfterStart = new HashMap<>();
    /**
     * Counts across all services and is not cleared by reset, so ids keep rising from one run to
     * the next.
     */
    private static int startId;

    @Resetter
    public static void reset() {
        running.clear();
        started.clear();
        connections.clear();
        pendingStarts.clear();
        bindsAfterStart.clear();
        ShadowContextImpl.reset();
    }

    /**
     * Returns null when no service matches the intent, and both startService and bindService then
     * do nothing.
     */
    private static ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    /**
     * Builds the service from the resolved class name and the first intent that reaches it. Later
     * calls get the same instance until destroyIfUnused removes it.
     */
    private static Service service(ComponentName name, Intent intent) {
        Service service = running.get(name);
        if (service == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
                org.robolectric.android.controller.ServiceController<? extends Service> controller = Robolectric.buildService(type, intent);
                service = controller.get();
                // known before onCreate: create() runs the main looper, which may deliver a bind
                running.put(name, service);
                controller.create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return service;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        // The super call keeps Robolectric's own record of the start.
        super.startService(intent);
        ComponentName name = resolve(intent);
        if (name != null) {
            // The start is counted before it is posted, so a bind posted after it sees it as
            // pending.
            pendingStarts.merge(name, 1, Integer::sum);
            post(() -> {
                started.put(name, true);
                service(name, intent).onStartCommand(intent, 0, ++startId);
                // Counting down by one removes the key at zero. With two starts the count goes 2,
                // then 1, then removed.
                pendingStarts.merge(name, -1, (a, b) -> a + b == 0 ? null : a + b);
                if (!pendingStarts.containsKey(name) && bindsAfterStart.containsKey(name)) {
                    // The held binds are posted again behind everything already queued, so each
                    // runs after the last start was delivered.
                    bindsAfterStart.remove(name).forEach(HostContextImpl::post);
                }
            });
        }
        return name;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        super.stopService(intent);
        ComponentName name = resolve(intent);
        // A stop that comes before the posted start has created the service finds no instance and
        // returns false. The start still runs afterwards.
        boolean wasRunning = name != null && running.containsKey(name);
        if (wasRunning) {
            started.remove(name);
            destroyIfUnused(name);
        }
        return wasRunning;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName name = resolve(intent);
        if (name == null) {
            return false;
        }
        // The connection is recorded at once, so an unbind before the post runs cancels the
        // delivery.
        connections.put(connection, name);
        post(new Runnable() {
            @Override
            public void run() {
                if (pendingStarts.containsKey(name)) {
                    // as on Android, a start asked for before the bind is delivered first
                    bindsAfterStart.computeIfAbsent(name, key -> new java.util.ArrayList<>()).add(this);
                } else if (connections.get(connection) == name) {
                    // onBind is called again on every bind, and no binder is cached.
                    IBinder binder = service(name, intent).onBind(intent);
                    connection.onServiceConnected(name, binder);
                }
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
        // The executor is ignored, and delivery still happens on the main looper.
        return bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected boolean bindServiceAsUser(Intent intent, ServiceConnection connection, int flags, android.os.UserHandle user) {
        // The user handle is ignored.
        return bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        ComponentName name = connections.remove(connection);
        if (name != null) {
            destroyIfUnused(name);
        }
    }

    /**
     * Runs only when the service is neither started nor bound by any connection. Removing it from
     * running means the next start or bind creates a fresh instance.
     */
    private static void destroyIfUnused(ComponentName name) {
        if (!started.containsKey(name) && !connections.containsValue(name)) {
            Service service = running.remove(name);
            if (service != null) {
                service.onDestroy();
            }
        }
    }
}
