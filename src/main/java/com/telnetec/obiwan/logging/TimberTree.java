/*
 * Keeps the last 50 non-verbose log lines in memory once Fabric is initialized, and sends them to
 * Crashlytics as one block. A log call that carries a throwable starts a background thread, which
 * writes the block and then reports the throwable as a non-fatal. LoggingDelegate's crash handler
 * also calls writeLogsToCrashlytics. Buffer reads and writes synchronize on the tree instance.
 * Each write empties the buffer, so the same lines are not repeated in the next report.
 */
package com.telnetec.obiwan.logging;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import timber.log.Timber;

public final class TimberTree extends Timber.DebugTree {

    private static final int LOG_SAVE_COUNT = 50;

    /**
     * Guarded by this; keys are the millisecond times at which entries were stored.
     */
    private LogRingBuffer logRingBuffer = new LogRingBuffer();

    TimberTree() {
    }

    /**
     * Replaces DebugTree's output without calling super, so entries go only to the buffer and not
     * to logcat. Before Fabric is initialized, calls are dropped, throwable included.
     */
    @Override
    protected void log(int priority, String tag, String message, Throwable throwable) {
        if (priority == Log.VERBOSE) {
            // Verbose logs are not kept for crash reporting
            return;
        }

        if (Fabric.isInitialized()) {
            LogEntry logEntry = new LogEntry(priority, tag, message);
            // Locks on the tree so storing an entry cannot interleave with writeLogsToCrashlytics
            // iterating over and clearing the buffer.
            synchronized (this) {
                logRingBuffer.put(logEntry);
            }

            if (throwable != null) {
                sendNonFatalToCrashlytics(throwable);
            }
        }
    }

    private void sendNonFatalToCrashlytics(final Throwable throwable) {
        // Send the non-fatal off the UI Thread because writeLogsToCrashlytics()
        // contains Thread.sleep() code
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();

                writeLogsToCrashlytics();

                // Logs go first so the lines reach Crashlytics ahead of the non-fatal they
                // explain.
                Crashlytics.logException(throwable);
            }
        };
        thread.start();
    }

    /**
     * Holds the lock through every pause. A full buffer of 50 entries takes at least 50 × 50 ms
     * plus 50 ms, about 2.55 seconds, and log calls from other threads block meanwhile. Entries
     * are written oldest first, for example as "13:05:07:042 (UTC) | W/Net : timeout".
     */
    synchronized void writeLogsToCrashlytics() {
        Crashlytics.log("----- START OF MOST RECENT LOGS (ignore timestamp at start of each line) -----");
        for (Map.Entry<Long, LogEntry> logEntryAndTimestamp : logRingBuffer.entrySet()) {
            LogEntry logEntry = logEntryAndTimestamp.getValue();

            String timestamp = getFabricLikeTimeString(logEntryAndTimestamp.getKey());

            String priority = getLetterFromPriority(logEntry.priority);
            String line = String.format(Locale.US, "%s | %s/%s : %s", timestamp, priority,
                    logEntry.tag, logEntry.message);
            Crashlytics.log(line);

            // Short pause between log lines
            try { Thread.sleep(50); } catch (InterruptedException e) { }
        }
        Crashlytics.log("----- END OF MOST RECENT LOGS-----");

        logRingBuffer.clear();

        try { Thread.sleep(50); } catch (InterruptedException e) { }
    }

    /**
     * Unknown priority values map to "???".
     */
    private static String getLetterFromPriority(int priority) {
        String result;
        if (priority == Log.VERBOSE) {
            result = "V";
        } else if (priority == Log.DEBUG) {
            result = "D";
        } else if (priority == Log.INFO) {
            result = "I";
        } else if (priority == Log.WARN) {
            result = "W";
        } else if (priority == Log.ERROR) {
            result = "E";
        } else if (priority == Log.ASSERT) {
            result = "A";
        } else {
            result = "???";
        }
        return result;
    }

    private static String getFabricLikeTimeString(long timestamp) {
        Date date = new Date(timestamp);
        // For example, timestamp 0 gives "00:00:00:000 (UTC)"; no date part is kept.
        DateFormat formatter = new SimpleDateFormat("HH:mm:ss:SSS", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String result = formatter.format(date) + " (UTC)";
        return result;
    }

    private static final class LogRingBuffer extends LinkedHashMap<Long, LogEntry> {

        LogRingBuffer() {
            // The final false keeps insertion order, so iteration and eviction both start from the
            // oldest entry.
            super(LOG_SAVE_COUNT, 0.75f, false);
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, LogEntry> eldest) {
            // Checked after each insert, so the 51st entry evicts the oldest and the size stays at
            // 50.
            return size() > LOG_SAVE_COUNT;
        }

        /**
         * Two entries stored in the same millisecond share a key, so the later one replaces the
         * earlier in place.
         */
        void put(LogEntry logEntry) {
            long timestamp = System.currentTimeMillis();
            super.put(timestamp, logEntry);
        }

    }

    private static final class LogEntry {
        private final int priority;
        private final String tag;
        private final String message;


        private LogEntry(int priority, String tag, String message) {
            this.priority = priority;
            this.tag = tag;
            this.message = message;
        }
    }

}
