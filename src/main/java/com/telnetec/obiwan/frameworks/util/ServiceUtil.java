/*
 * Starts, stops and checks Android services by class. Start and stop first build an explicit
 * Intent through getServiceIntent and skip the call when there is no context. The running check
 * scans the ActivityManager's list of running services for the class's full name.
 */
package com.telnetec.obiwan.frameworks.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

/**
 * Utility class for managing services
 */
public class ServiceUtil {
    /**
     * Stops the given service.
     */
    public static void stopService(Context ctx, Class serviceToStop) {
        Timber.d("AND-2224 Stopping service: %s", serviceToStop.getSimpleName());

        // A null context gives a null intent, so the stop is skipped apart from the error log.
        Intent messageIntent = getServiceIntent(ctx, serviceToStop);
        if (messageIntent != null) {
            OBLog.d(ServiceUtil.class, "Stopping service: " + serviceToStop.getSimpleName());
            ctx.stopService(messageIntent);
        }
    }

    /**
     * Starts the given service.
     */
    public static void startService(Context ctx, Class serviceToStart) {
        Timber.d("AND-2224 Starting service: %s", serviceToStart.getSimpleName());

        Intent messageIntent = getServiceIntent(ctx, serviceToStart);
        if (messageIntent != null) {
            OBLog.d(ServiceUtil.class, "Starting service: " + serviceToStart.getSimpleName());
            ctx.startService(messageIntent);
        }
    }

    /**
     * Gets if a service is running or not
     */
    public static boolean isServiceRunning(Context ctx, Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so a match anywhere in the list is
        // found.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            // The match is on the fully qualified class name, so two classes with the same simple
            // name in different packages are not mixed up.
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    private static Intent getServiceIntent(Context ctx, Class serviceClass) {
        Intent intent = null;
        if (ctx == null) {
            OBLog.e(ServiceUtil.class, "Error: context null or passed in class not instance of service");
            return intent;
        } else {
            intent = new Intent(ctx, serviceClass);
        }
        return intent;
    }
}
