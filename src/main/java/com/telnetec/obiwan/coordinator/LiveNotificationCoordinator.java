/*
 * Turns battery conditions into user notifications. Each method builds a title and message from
 * string resources and hands them to Util.showNotification.
 */
package com.telnetec.obiwan.coordinator;

import android.content.Context;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.frameworks.util.Util;

public class LiveNotificationCoordinator implements NotificationCoordinator {
    private final Context applicationContext;

    public LiveNotificationCoordinator(Context context) {
        // Keeps the application context rather than the one passed in, so an Activity given here
        // is not retained.
        this.applicationContext = context.getApplicationContext();
    }

    @Override
    public void showLowBatteryNotification() {

        String title = applicationContext.getString(R.string.low_battery_notification_title);
        // The percentage is appended as a fixed suffix to the localized message, giving "<msg>:
        // 20%"; the serious variant below uses the same title and message with 10%.
        String msg = applicationContext.getString(R.string.low_battery_notification_msg) + ": 20%";
        Util.showNotification(applicationContext, title, msg);
    }

    @Override
    public void showSeriousBatteryNotification() {
        String title = applicationContext.getString(R.string.low_battery_notification_title);
        String msg = applicationContext.getString(R.string.low_battery_notification_msg) + ": 10%";
        Util.showNotification(applicationContext, title, msg);
    }

    @Override
    public void showLowBatteryShutdownNotification() {
        String shutdown;
        shutdown = applicationContext.getString(R.string.low_battery_shutdown_notification_title);
        String shunDownMsg = applicationContext.getString(R.string.low_battery_shutdown_notification_msg);
        Util.showNotification(applicationContext, shutdown, shunDownMsg);

    }
}
