/*
 * Receives a broadcast and only writes an info log line; onReceive does no other work, so a
 * repeating job that targets it just logs each run.
 */
package com.telnetec.obiwan.frameworks.util.JobScheduler.Jobs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnetec.obiwan.frameworks.util.OBLog;

public class TemplateRepeatingJobReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        OBLog.i(TemplateRepeatingJobReceiver.class, "Scheduled repeating job running");


    }

}
