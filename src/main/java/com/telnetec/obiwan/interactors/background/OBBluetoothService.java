package com.telnetec.obiwan.interactors.background;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;
import com.telnetec.obiwan.frameworks.TelneTec;

import timber.log.Timber;

/**
 * Used to reconnect to the accessory
 */
public class OBBluetoothService extends Service {

    private static final String TAG = OBBluetoothService.class.getSimpleName();

    // Binder given to clients
    private final IBinder serviceBinder = new LocalBinder();

    // Static boolean to prevent scanning for devices more than once at a time
    private static volatile boolean bleScanning = false;

    /**
     * Set during onCreate by the application component. Null before that, hence the null check in
     * onDestroy.
     */
    protected BluetoothCoordinator bluetoothCoordinator;

    @Override
    public void onCreate() {
        // Injection must stay in onCreate so bluetoothCoordinator is set before onStartCommand
        // dereferences it.
        super.onCreate();
        ((TelneTec) getApplication()).getApplicationComponent().inject(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Shutting down service");

        // Disconnect the currently connected bluetooth device
        if (bluetoothCoordinator != null) {
            bluetoothCoordinator.disconnectFromCurrentAccessory();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("Starting OBBluetoothService");

        // If the accessory is not currently connected then reconnect to it
        if (bluetoothCoordinator.getCurrentAccessory() != null && !bluetoothCoordinator.getCurrentAccessory().isConnectedToPhone()) {
            reconnectToPreviouslyConnectedToAccessory();
        }
        // START_STICKY lets the system recreate the service after it is killed. The intent may
        // then be null, which is harmless because it is never read.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // stopSelf leads to onDestroy, which disconnects the current accessory.
        stopSelf(); // Stop service when the app's task is removed
    }

    /**
     * Reconnect to the previously connected accessory, unless a scan is already running
     */
    public void reconnectToPreviouslyConnectedToAccessory() {
        // The flag is static and shared by all instances; it is cleared once the reconnect it
        // guards has ended, connected or not.
        if (!bleScanning) {
            bleScanning = true;
            bluetoothCoordinator.reconnectToPreviouslyConnectedToAccessory(() -> bleScanning = false);
        }
    }

    /**
     * Class used for the client Binder.  Because this service runs in the same process as its
     * clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        public OBBluetoothService getService() {
            // Return this instance of OBBluetoothService so clients can call public methods
            return OBBluetoothService.this;
        }
    }
}
