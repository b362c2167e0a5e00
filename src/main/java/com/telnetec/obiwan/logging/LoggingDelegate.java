/*
 * Sets up app-wide logging and crash reporting in a fixed order. It plants a TimberTree first.
 * Then, only while Fabric is not yet initialized, it starts Fabric with a Crashlytics kit, tags
 * reports with a commit id and wraps the default uncaught exception handler. The wrapper flushes
 * the tree's buffered log lines to Crashlytics before passing the crash on. So setupLogging must
 * run before setupCrashReporting, or the wrapper would receive a null tree.
 */
package com.telnetec.obiwan.logging;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.InitializationCallback;

import timber.log.Timber;

public final class LoggingDelegate {

    /**
     * Assigned by setupLogging and shared with the uncaught exception handler wrapper; it is null
     * until init runs.
     */
    private TimberTree timberTree;

    public void init(Context context) {
        setupLogging();
        setupCrashReporting(context);
        setupNewRelic(context);
    }

    private void setupLogging() {
        timberTree = new TimberTree();
        Timber.plant(timberTree);
    }

    private void setupCrashReporting(Context context) {
        // On a repeat init Fabric is already up, so the kit, the commit key and the handler
        // wrapper are not set again.
        if (!Fabric.isInitialized()) {
            // Captured before building so the success callback can report elapsed time; for
            // example, start 1000 and success at 1240 logs 240 milliseconds.
            final long start = System.currentTimeMillis();
            Crashlytics crashlytics = new Crashlytics.Builder()
                    .core(new CrashlyticsCore.Builder().build())
                    .build();
            Fabric fabric = new Fabric.Builder(context)
                    .kits(crashlytics)
                    .initializationCallback(new InitializationCallback<Fabric>() {
                        @Override
                        public void success(Fabric fabric) {
                            final long initDuration = System.currentTimeMillis() - start;
                            Timber.d("Fabric initialization took %d milliseconds", initDuration);
                        }

                        @Override
                        public void failure(Exception e) {
                            Timber.d(e, "Failed to initialize Fabric");
                        }
                    })
                    .build();
            Fabric.with(fabric);

            // Attached as a custom key to each Crashlytics report sent from this process.
            Crashlytics.setString("commit_id", "8dc181103a556cb48bdb28b0cca149d419bed413");

            // Captured before it is replaced so the wrapper can still delegate to it.
            Thread.UncaughtExceptionHandler existingUncaughtExceptionHandler =
                    Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(
                    new CrashlyticsUncaughtExceptionHandlerWrapper(
                            existingUncaughtExceptionHandler,
                            timberTree));
        }
    }

    private static class CrashlyticsUncaughtExceptionHandlerWrapper
            implements Thread.UncaughtExceptionHandler {

        private final Thread.UncaughtExceptionHandler existingUncaughtExceptionHandler;
        private final TimberTree timberTree;

        public CrashlyticsUncaughtExceptionHandlerWrapper(
                Thread.UncaughtExceptionHandler existingUncaughtExceptionHandler,
                TimberTree timberTree) {
            this.existingUncaughtExceptionHandler = existingUncaughtExceptionHandler;
            this.timberTree = timberTree;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // Buffered logs are written first because the delegated handler may end the process.
            timberTree.writeLogsToCrashlytics();

            existingUncaughtExceptionHandler.uncaughtException(thread, ex);
        }

    }

    private void setupNewRelic(Context context) {
    }

}
