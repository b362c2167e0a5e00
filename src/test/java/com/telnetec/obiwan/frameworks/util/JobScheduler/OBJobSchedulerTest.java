/*
 * Schedules a one-shot job through OBJobScheduler, fires it with Robolectric's alarm shadow and
 * counts the receiver's runs. It then checks that cancelling with the same class and job id leaves
 * no alarm pending.
 */
package com.telnetec.obiwan.frameworks.util.JobScheduler;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A one-shot job is an alarm that broadcasts to its receiver; cancelling by job id removes it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OBJobSchedulerTest {

    /**
     * Counts how often a broadcast reaches this receiver instance.
     */
    public static class CountingReceiver extends BroadcastReceiver {
        int runs;

        @Override
        public void onReceive(Context context, Intent intent) {
            runs++;
        }
    }

    @Test
    public void scheduledJobFiresItsReceiver() {
        Application context = RuntimeEnvironment.getApplication();
        CountingReceiver receiver = new CountingReceiver();
        // The count checked below is read from this registered instance.
        context.registerReceiver(receiver, new IntentFilter("unused"));

        OBJobScheduler.scheduleJobOneShot(context, CountingReceiver.class, 1003, 1500L);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Fires the next scheduled alarm at once instead of waiting for its time.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Runs the main looper so the broadcast the alarm sends is delivered before the count is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, receiver.runs);
    }

    @Test
    public void cancelledJobLeavesNoAlarm() {
        Application context = RuntimeEnvironment.getApplication();
        OBJobScheduler.scheduleJobOneShot(context, CountingReceiver.class, 1003, 1500L);
        // Cancelling takes the same receiver class and job id that were used to schedule the job.
        OBJobScheduler.cancelScheduledJob(context, CountingReceiver.class, 1003);

        assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }
}
