/*
 * Contract for location permission and location setting checks, plus a Boolean stream of location
 * on/off changes that must be ended with stopListeningForLocationServicesEnabled once it is no
 * longer needed.
 */
package com.telnetec.obiwan.coordinator.location;

import android.app.Activity;
import android.content.Context;

import io.reactivex.Observable;

public interface LocationCoordinator {

    Observable<Boolean> getLocationServicesEnabledObservable();

    void stopListeningForLocationServicesEnabled();

    boolean isLocationPermissionGranted(Context context);

    boolean canRequestLocationPermission(Activity activity);

    void requestLocationPermission(Activity activity, int requestCode);

    boolean isLocationServicesEnabled(Context context);

    void requestLocationServicesEnabled(Activity activity, int providerCheckRequestKey);

}
