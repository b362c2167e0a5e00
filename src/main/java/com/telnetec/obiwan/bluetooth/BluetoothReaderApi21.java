package com.telnetec.obiwan.bluetooth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;
import rx.subscriptions.Subscriptions;

import timber.log.Timber;

/**
 * Scans for BLE advertisements, independent of a connection
 */
@TargetApi(21)
class BluetoothReaderApi21 implements BluetoothReader {

    private final Context context;

    // We only stop scanning when the last observer unsubscribes.
    private boolean                     scanning;
    private BluetoothLeScanner          bluetoothLeScanner;
    private BLEScanResultCallback       bleScanResultCallback;

    /**
     * Returns a new instance of the BLEReader
     */
    @SuppressLint("ObsoleteSdkInt")
    BluetoothReaderApi21( Context context ) {
        this.context = context;

        // @TargetApi only quiets lint; this runtime check makes creating a reader on an older
        // platform fail at once instead of at the first scan call.
        if ( Build.VERSION.SDK_INT < 21 ) {
            throw new IllegalStateException( "Instantiate only on Android SDK versions 21+" );
        }
    }

    /**
     * Starts observing Bluetooth advertisements, notifying all who care.
     *
     * Observable won't complete until unsubscribed, when the Bluetooth adapter will be told to
     * stop looking for advertisements.
     *
     * In the case that Bluetooth is disabled or unavailable, will propagate that as an error.
     */
    @Override
    public Observable<BLEScanResult> observe() {
        // The lambda argument makes this resolve to the static Observable.create(OnSubscribe),
        // reached through the subclass name, so no subject is involved. The reader holds a single
        // scan, so share() below runs it once for all subscribers: a later subscriber joins the
        // running scan, and the scan stops when the last one unsubscribes.
        Observable<BLEScanResult> objectObservable =
                PublishSubject.<BLEScanResult>create
                ( subscriber -> {
                    // The teardown is added before the scan starts, so unsubscribing at any point
                    // after this stops the scan.
                    subscriber.add
                            ( Subscriptions.create
                                    ( () -> stopScanning( subscriber ) ) );

                    startScanning( subscriber );
                } );
        // Low-latency scans can report often. Results arriving faster than the subscriber requests
        // are discarded, not buffered.
        return objectObservable.share().onBackpressureDrop();
    }

    /**
     * Start actually scanning; Will notify subscribers of advertisements
     */
    private void startScanning( Subscriber<? super BLEScanResult> subscriber ) {
        BluetoothManager bluetoothManager =
                ( BluetoothManager ) context.getSystemService( Context.BLUETOOTH_SERVICE );
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // If there is no adapter or it is off, an error is sent and no scan starts. The later
        // teardown then finds scanning false and does nothing, so the adapter is never touched.
        if ( bluetoothAdapter == null ) {
            String errorMessage = "Bluetooth adapter is null";
            Timber.e( errorMessage );
            subscriber.onError( new Throwable( errorMessage ) );
        }
        else if ( !bluetoothAdapter.isEnabled() ) {
            String errorMessage = "Bluetooth not enabled";
            Timber.d( errorMessage );
            subscriber.onError( new Throwable( errorMessage ) );
        }
        else if ( scanning ) {
            Timber.w( "Already scanning; Doing nothing" );
        }
        else {
            // The scanner and callback are kept so that stopScanning can pass the same callback to
            // stopScan.
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            bleScanResultCallback = new BLEScanResultCallback( subscriber );
            Timber.d( "Actually starting the scan" );

            // Start the scan;
            ScanSettings scanSettings =
                    new ScanSettings.Builder()
                            .setReportDelay( 0 )
                            .setScanMode( ScanSettings.SCAN_MODE_LOW_LATENCY )
                            .build();

            // filters - pass null, and filter in-app.
            bluetoothLeScanner.startScan( null, scanSettings, bleScanResultCallback );

            // This is set only after startScan returns; stopScanning acts only while it is true.
            scanning = true;
        }
    }

    /**
     * Stop the scan
     */
    private void stopScanning( Subscriber<? super BLEScanResult> subscriber ) {
        BluetoothManager bluetoothManager =
                ( BluetoothManager ) context.getSystemService( Context.BLUETOOTH_SERVICE );
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // The adapter's state is read only while a scan is marked as running. If the adapter is
        // not ON, the scan is already gone: the flag is cleared and no completion is sent.
        if (!scanning) {
            Timber.w( "Already stopped scanning; Doing nothing." );
        } else if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            Timber.w( "BtAdapter is not 'ON'; Marking scan as stopped." );
            scanning = false;
        } else {
            Timber.d( "Actually stopping scanning" );
            // stopScan can throw IllegalStateException. That case is logged, and the flag is
            // cleared either way.
            try {
                bluetoothLeScanner.stopScan( bleScanResultCallback );
            } catch ( IllegalStateException e ) {
                Timber.e( e, "BluetoothLeScanner.stopScan() called in wrong state :" );
                // Continue; still mark the scan as stopped.
            }
            scanning = false;
            subscriber.onCompleted();
        }
    }


    /**
     * Handle callbacks from the Android BLE hardware stack
     */
    @TargetApi(21)
    private class BLEScanResultCallback extends ScanCallback {

        /**
         * Each callback emits only to the subscriber it was created for.
         */
        private final Subscriber<? super BLEScanResult> subscriber;

        BLEScanResultCallback( Subscriber<? super BLEScanResult> subscriber ) {
            this.subscriber = subscriber;
        }

        @Override
        public void onScanResult( int callbackType, ScanResult scanResult ) {
            super.onScanResult( callbackType, scanResult );

            // The scan record may be null; the result is then emitted with null advertising data.
            ScanRecord scanRecord = scanResult.getScanRecord();
            byte[] advertisingData = null;
            if (scanRecord != null) {
                advertisingData = scanRecord.getBytes();
            }

            BLEScanResult bleScanResult =
                    new BLEScanResult(
                            scanResult.getDevice(),
                            scanResult.getRssi(),
                            advertisingData );
            subscriber.onNext( bleScanResult );
        }

        @Override
        public void onScanFailed( int errorCode ) {
            super.onScanFailed( errorCode );

            String errorString = getErrorReason( errorCode );

            subscriber.onError( new Throwable( "Scan failed; "
                    + "Error code: " + errorCode + "; possible reason: " + errorString ) );

        }
    }

    /**
     * Codes 1 to 5 match the ScanCallback SCAN_FAILED_* constants. Any other code yields e.g.
     * "Unknown error code: 6".
     */
    private static String getErrorReason( int errorCode ) {
        String errorReasonAsString = "";

        switch( errorCode ) {
            case 1:
                errorReasonAsString = "Fails to start scan as BLE scan with the same "
                        + "settings is already started by the app.";
                break;
            case 2:
                errorReasonAsString = "Fails to start scan as app cannot be registered.";
                break;
            case 3:
                errorReasonAsString = "Fails to start scan due an internal error.";
                break;
            case 4:
                errorReasonAsString = "Fails to start power optimized scan as this feature is "
                    + "not supported.";
                break;
            case 5:
                errorReasonAsString = "Fails to start scan as it is out of hardware resources.";
                break;
            default:
                errorReasonAsString = "Unknown error code: " + errorCode;
        }

        return errorReasonAsString;
    }


    /**
     * Return instances of this class with the method {@link #getNewBluetoothReader()}
     *
     */
    public static class Factory implements BluetoothReader.Factory {

        private Context context;

        Factory( Context context ) {
            this.context = context;
        }

        @Override
        public BluetoothReader getNewBluetoothReader() {
            // Every call builds a new reader, so scanning state is never shared between readers.
            return new BluetoothReaderApi21( context );
        }
    }
}
