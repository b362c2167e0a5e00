/*
 * Handles a tap on a Bluetooth notification in two steps: it records which notification was tapped
 * in the app-wide state manager, then broadcasts an event key that matches it. The constructor
 * keeps the activity and takes the state manager from the application context once. onClick then
 * chooses the key from the notification type given at construction. setNotificationState writes
 * the state, and broadCastEvent sends the key through the application context. Each helper quietly
 * skips its work when the activity, context or state manager is missing.
 */
package com.telnetec.obiwan.presenters.uicomponents;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.StateManager;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.frameworks.util.Util;

public class BluetoothConnectionClickListener implements View.OnClickListener {
    public enum NOTIFICATION_TYPE {
        CONNECTION_FAILED,
        BLUETOOTH_DISABLED,
        ACCESSORY_NOT_DETECTED,
        ACCESSORY_NOT_FOUND
    };

    /**
     * Set once in the constructor, so a given listener always records the same state and sends the
     * same event. A null type makes the switch in onClick throw a NullPointerException.
     */
    private NOTIFICATION_TYPE mNotificationType;
    private Activity mActivity;
    private StateManager mStateManager;
    /**
     * The application context must be an TelneTec instance or the cast throws. With a null activity
     * mStateManager stays null, and clicks then only log.
     */
    public BluetoothConnectionClickListener(NOTIFICATION_TYPE broadcastType, Activity activity) {
        mNotificationType = broadcastType;
        mActivity = activity;
        if((activity != null) && (activity.getApplicationContext() != null)) {
            mStateManager = ((TelneTec) activity.getApplicationContext()).getStateManager();
        }
    }

    @Override
    public void onClick(View view) {
        // In each case the state is recorded before the broadcast, so it is already set when the
        // event goes out.
        switch (mNotificationType) {
            case CONNECTION_FAILED:
                OBLog.d(BluetoothConnectionClickListener.class, "Notification: Connection failed");
                setNotificationState(NOTIFICATION_TYPE.CONNECTION_FAILED);
                broadCastEvent("evt-onclick-connect-device");
                break;

            case BLUETOOTH_DISABLED:
                OBLog.d(BluetoothConnectionClickListener.class, "Notification: Bluetooth disabled");
                setNotificationState(NOTIFICATION_TYPE.BLUETOOTH_DISABLED);
                broadCastEvent("evt-onclick-enable-bluetooth");
                break;

            case ACCESSORY_NOT_DETECTED:
                OBLog.d(BluetoothConnectionClickListener.class, "Notification: Accessory not detected");
                setNotificationState(NOTIFICATION_TYPE.ACCESSORY_NOT_DETECTED);
                broadCastEvent("evt-onclick-pair-new-device");
                break;

            case ACCESSORY_NOT_FOUND:
                OBLog.d(BluetoothConnectionClickListener.class, "Notification: Accessory not found");
                setNotificationState(NOTIFICATION_TYPE.ACCESSORY_NOT_FOUND);
                broadCastEvent("evt-onclick-pair-existing-device");
                break;
        }
    }

    private void broadCastEvent(String eventKey) {
        // Sends through the application context rather than the activity. Nothing is sent if
        // either is missing or the key is empty, and every key passed from onClick is a non-empty
        // literal.
        if((mActivity == null) || (mActivity.getApplicationContext() == null)) {
            return;
        }

        if(eventKey == null || eventKey.isEmpty()) {
            return;
        }

        Context pContext = mActivity.getApplicationContext();
        Util.broadcastMessage(pContext, eventKey);
    }

    private void setNotificationState(NOTIFICATION_TYPE notification) {
        if(mStateManager != null) {
            mStateManager.setOnClickNotificationState(notification);
        }
    }
}
