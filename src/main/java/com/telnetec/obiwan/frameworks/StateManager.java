/*
 * Keeps mutable app-wide state in one object: the verbosity string, the local user, the Bluetooth
 * notification click state, the integration names, a context, a queue of PTT messages and a
 * battery notification helper. The constructor sets the defaults and builds the queue and the
 * helper. The setters replace values without checks. getLastPtts drains the queue, so each queued
 * message is handed out once.
 */
package com.telnetec.obiwan.frameworks;

import android.content.Context;

import com.telnetec.obiwan.core.User;
import com.telnetec.obiwan.frameworks.util.BatteryNotif;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.frameworks.util.PttTxQueue;
import com.telnetec.obiwan.presenters.uicomponents.BluetoothConnectionClickListener;

import java.util.ArrayList;

import timber.log.Timber;

public class StateManager {

    private ArrayList<String> integrations;
    private String mCurrentVerbosity;
    private Context mContext;
    private PttTxQueue mPttMessageQueue;
    private BatteryNotif mBatteryNotifications;
    private User mLocalUser;
    private BluetoothConnectionClickListener.NOTIFICATION_TYPE mOnClickNotificationType;

    public StateManager() {
        OBLog.d(StateManager.class, "State Manager Initialized");
        // Verbosity starts as "passive" until setCurrentVerbosity replaces it.
        mCurrentVerbosity = "passive";
        mLocalUser = null;
        mOnClickNotificationType = null;
        // The queue is created once, with the PttTxQueue.SIZE constant, and lives as long as this
        // object.
        mPttMessageQueue = new PttTxQueue(PttTxQueue.SIZE);
        OBLog.d(StateManager.class, "State - Ptt Feedback Queue initialized...");
        mBatteryNotifications = new BatteryNotif();
        OBLog.d(StateManager.class, "State - Battery notifications initialized...");
    }

    public void setIntegrations(ArrayList<String> integrations) {
        this.integrations = integrations;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void addPttToQueue(String message) {
        mPttMessageQueue.add(message);
    }

    /**
     * Joins the queued messages in iteration order, each followed by a newline: queuing "a" then
     * "b" yields "a\nb\n", and an empty queue yields "".
     */
    public String getLastPtts() {
        String result = "";
        for (String msg : mPttMessageQueue) {
            result += msg + "\n";
        }

        // Clearing after the loop means a second call with nothing added in between returns "".
        mPttMessageQueue.clear();

        return result;
    }

    public String getCurrentVerbosity() {
        return mCurrentVerbosity;
    }

    public void setCurrentVerbosity(String currentVerbosity) {
        mCurrentVerbosity = currentVerbosity;
    }

    @Deprecated
    public User getLocalUser() {
        return mLocalUser;
    }

    @Deprecated
    public void setLocalUser(User localUser) {
        // A null user is logged as the literal "null" instead of being dereferenced for its
        // profile name.
        Timber.d("Setting local user to: %s", localUser == null ? "null" : localUser.getProfile().getName());
        mLocalUser = localUser;
    }

    public BluetoothConnectionClickListener.NOTIFICATION_TYPE getOnClickNotificationState() {
        return mOnClickNotificationType;
    }

    public void setOnClickNotificationState(BluetoothConnectionClickListener.NOTIFICATION_TYPE state) {
        mOnClickNotificationType = state;
    }

}
