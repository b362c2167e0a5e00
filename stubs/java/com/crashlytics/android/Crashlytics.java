// Stand-in for the Crashlytics SDK, which no registry here serves: the Fabric kit whose static
// calls go to the CrashlyticsCore it was built with (see that class); before Fabric.with they are
// dropped.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    /**
     * The started kit, or null before Fabric.with.
     */
    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    /**
     * Records an uncaught exception, then hands it to the handler that was the default before.
     */
    @Override
    protected void onInit() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            core.logException(ex);
            if (previous != null) {
                previous.uncaughtException(thread, ex);
            } else {
                System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                ex.printStackTrace();
            }
        });
    }

    public static void log(String msg) {
        Crashlytics crashlytics = getInstance();
        if (crashlytics != null) {
            crashlytics.core.log(msg);
        }
    }

    public static void logException(Throwable throwable) {
        Crashlytics crashlytics = getInstance();
        if (crashlytics != null) {
            crashlytics.core.logException(throwable);
        }
    }

    public static void setString(String key, String value) {
        Crashlytics crashlytics = getInstance();
        if (crashlytics != null) {
            crashlytics.core.setString(key, value);
        }
    }

    public static void setUserIdentifier(String identifier) {
        Crashlytics crashlytics = getInstance();
        if (crashlytics != null) {
            crashlytics.core.setUserIdentifier(identifier);
        }
    }

    public static void setUserEmail(String email) {
        Crashlytics crashlytics = getInstance();
        if (crashlytics != null) {
            crashlytics.core.setUserEmail(email);
        }
    }

    public static void setUserName(String name) {
        Crashlytics crashlytics = getInstance();
        if (crashlytics != null) {
            crashlytics.core.setUserName(name);
        }
    }

    public static class Builder {

        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
