package com.telnetec.obiwan.frameworks.util.JobScheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.telnetec.obiwan.frameworks.util.OBLog;

/**
 * Schedules background jobs as alarms that broadcast to the job's receiver. The job id is the
 * alarm's request code, so scheduling the same receiver and id again replaces the pending alarm,
 * and cancelling by the same pair removes it.
 */
public class OBJobScheduler {

    /**
     * Runs the receiver once, delayMillis from now.
     */
    public static void scheduleJobOneShot(Context context, Class<?> receiver, int jobId, long delayMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis,
                getJobIntent(context, receiver, jobId, PendingIntent.FLAG_UPDATE_CURRENT));
        OBLog.d(OBJobScheduler.class, "Scheduled job " + jobId + " in " + delayMillis + " ms");
    }

    /**
     * Does nothing when no such job is pending.
     */
    public static void cancelScheduledJob(Context context, Class<?> receiver, int jobId) {
        PendingIntent pendingIntent = getJobIntent(context, receiver, jobId, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
            OBLog.d(OBJobScheduler.class, "Cancelled job " + jobId);
        }
    }

    private static PendingIntent getJobIntent(Context context, Class<?> receiver, int jobId, int flags) {
        Intent intent = new Intent(context, receiver);
        return PendingIntent.getBroadcast(context, jobId, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }
}
