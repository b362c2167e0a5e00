/*
 * Wraps Android location checks: the runtime fine-location permission, the system location mode
 * setting, the Play services settings dialog, and a stream of location on/off changes. The stream
 * is lazy. The first call to getLocationServicesEnabledObservable creates a shared subject and
 * registers a broadcast receiver for provider changes. stopListeningForLocationServicesEnabled
 * completes that subject and unregisters the receiver, so a later call starts afresh. The
 * constructor's Context is kept for receiver registration and the settings client, while the
 * permission and mode checks use the Context or Activity passed in.
 */
package com.telnetec.obiwan.coordinator.location;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.Task;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import timber.log.Timber;

public class DefaultLocationCoordinator implements LocationCoordinator {

    private final LocationManager locationManager;
    private final Context context;
    /**
     * Null until the stream is first requested, and null again after stop. It emits only on
     * provider-change broadcasts, so subscribers get no initial value.
     */
    private PublishSubject<Boolean> locationServicesEnabledPublishSubject;
    private BroadcastReceiver gpsBroadcastReceiver;

    public DefaultLocationCoordinator(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.context = context;

        // A missing location system service aborts construction instead of failing later.
        if (locationManager == null) {
            throw new RuntimeException("LocationManager is null");
        }
    }

    @Override
    public Observable<Boolean> getLocationServicesEnabledObservable() {
        // Every caller reuses the same subject and receiver until stop is called, so at most one
        // receiver is registered at a time.
        if (locationServicesEnabledPublishSubject == null) {
            locationServicesEnabledPublishSubject = PublishSubject.create();
            gpsBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null && LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                        // The on/off value comes from the location mode setting, not from the
                        // intent, and is read through the onReceive context parameter rather than
                        // the field.
                        boolean isGpsEnabled = isLocationServicesEnabled(context);
                        locationServicesEnabledPublishSubject.onNext(isGpsEnabled);
                    }
                }
            };
            context.registerReceiver(gpsBroadcastReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }
        // distinctUntilChanged drops repeats for each subscriber; for example, broadcasts giving
        // true, true, false reach it as true, false.
        return locationServicesEnabledPublishSubject.distinctUntilChanged();
    }

    @Override
    public void stopListeningForLocationServicesEnabled() {
        if (locationServicesEnabledPublishSubject != null) {
            // Completing the subject before nulling it ends every subscriber's stream, so
            // subscribers such as the user coordinator's login subscription receive onComplete.
            locationServicesEnabledPublishSubject.onComplete();
            locationServicesEnabledPublishSubject = null;
        }
        // Guarded because Android throws if asked to unregister a receiver that is not registered.
        if (gpsBroadcastReceiver != null) {
            context.unregisterReceiver(gpsBroadcastReceiver);
            gpsBroadcastReceiver = null;
        }
    }

    @Override
    public boolean isLocationPermissionGranted(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean canRequestLocationPermission(Activity activity) {
        // Returns false both when the permission was never asked for and when the user chose not
        // to be asked again, so this value alone cannot tell those cases apart.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void requestLocationPermission(Activity activity, int requestCode) {
        // The outcome arrives in the activity's permission-result callback, tagged with
        // requestCode.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                requestCode);
    }

    @Override
    public boolean isLocationServicesEnabled(Context context) {
        boolean enabled = false;
        try {
            // LOCATION_MODE is an integer; any mode other than LOCATION_MODE_OFF, such as high
            // accuracy or battery saving, counts as enabled.
            int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            enabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        } catch (Settings.SettingNotFoundException error) {
            Timber.e(error, "Error checking if location services is enabled");
        }
        return enabled;
    }

    @Override
    public void requestLocationServicesEnabled(Activity activity, int providerCheckRequestKey) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null");
        }

        // A default LocationRequest is enough, since the check only asks whether the device
        // settings can satisfy it.
        LocationRequest locationRequest = LocationRequest.create();
        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        Task<LocationSettingsResponse> task =
                LocationServices.getSettingsClient(context).checkLocationSettings(builder.build());
        // Runs when the check finishes. A successful result needs no action, so only failures are
        // handled.
        task.addOnCompleteListener((Task<LocationSettingsResponse> task1) -> {
            try {
                // getResult rethrows a failure as ApiException, so its status code can drive the
                // switch.
                task1.getResult(ApiException.class);
            } catch (ApiException exception) {
                switch (exception.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            // Cast to a resolvable exception.
                            ResolvableApiException resolvable = (ResolvableApiException) exception;
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            resolvable.startResolutionForResult(activity, providerCheckRequestKey);
                        } catch (IntentSender.SendIntentException | ClassCastException e) {
                            // A failure to launch the dialog is only logged, and the activity then
                            // gets no result for providerCheckRequestKey.
                            Timber.e(e, "Error creating a ResolvableApiException");
                        }
                        break;
                    // The user cannot fix this from a dialog, so nothing is shown and nothing is
                    // logged.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way
                        // to fix the settings so we won't show the dialog.
                        break;
                    // Any other status code is logged.
                    default:
                        Timber.e(exception, "Unhandled case: " + exception.getStatusCode());
                        break;
                }
            }
        });
    }

}
