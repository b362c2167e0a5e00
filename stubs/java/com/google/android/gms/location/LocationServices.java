// Stand-in for the entry point of Play services' location API (LocationServices of the served
// play-services-location): the served one reaches the location service of the Google Play
// services app, which no machine here has, so its GoogleApiClient never connects. This one keeps
// the members the app calls and backs them with the platform's LocationManager: the API's client
// connects at once, FusedLocationApi hands the fixes of the best enabled provider to the app's
// listener, and the settings check answers from whether the platform's location is on.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Backs the location API with LocationManager: API builds a PlatformClient that reports itself
 * connected on its looper, FusedLocationApi turns each app listener or callback into a platform
 * listener kept in one map under the app's object, and both settings entry points share
 * checkSettings. A request that finds a provider first drops any platform listener already held
 * for the same key, so one key never has two registrations.
 */
public class LocationServices {

    private static final Api.ClientKey<PlatformClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API",
            new Api.AbstractClientBuilder<PlatformClient, Api.ApiOptions.NoOptions>() {
                @Override
                public PlatformClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                                  GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failed) {
                    return new PlatformClient(looper, callbacks);
                }
            }, CLIENT_KEY);

    public static final FusedLocationProviderApi FusedLocationApi = new PlatformFusedLocationApi();

    public static final SettingsApi SettingsApi = (client, request) ->
            PendingResults.immediatePendingResult(checkSettings(client.getContext(), request));

    private LocationServices() {
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context) {
            @Override
            public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
                LocationSettingsResult result = checkSettings(context, request);
                if (!result.getStatus().isSuccess()) {
                    return Tasks.forException(new ApiException(result.getStatus()));
                }
                LocationSettingsResponse response = new LocationSettingsResponse();
                response.setResult(result);
                return Tasks.forResult(response);
            }
        };
    }

    /**
     * Location must be on with a provider enabled. Without the Play services app there is no
     * dialog that could turn it on, so a refusal cannot be resolved.
     */
    private static LocationSettingsResult checkSettings(Context context, LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean ble = adapter != null && adapter.isEnabled();
        // The request is not read here: any priority passes once location is on with GPS or
        // network enabled, whereas the library weighs what the request's priorities need.
        boolean usable = manager.isLocationEnabled() && (gps || network);
        Status status = new Status(usable ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE);
        return new LocationSettingsResult(status, new LocationSettingsStates(gps, network, ble, true, true, adapter != null));
    }

    /** The fused provider's requests served by the platform provider that best fits the priority. */
    private static class PlatformFusedLocationApi implements FusedLocationProviderApi {
        private final Map<Object, android.location.LocationListener> listeners = new HashMap<>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        private PendingResult<Status> request(GoogleApiClient client, LocationRequest request, Object key,
                                              android.location.LocationListener listener, Looper looper) {
            Criteria criteria = new Criteria();
            // Only PRIORITY_HIGH_ACCURACY asks for high power; balanced, low-power and no-power
            // priorities all fall to POWER_LOW, which the library tells apart.
            criteria.setPowerRequirement(request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? Criteria.POWER_HIGH : Criteria.POWER_LOW);
            String provider = manager(client).getBestProvider(criteria, true);
            if (provider == null) {
                return PendingResults.immediatePendingResult(new Status(LocationStatusCodes.ERROR));
            }
            remove(client, key);
            listeners.put(key, listener);
            // Updates are paced by the fastest interval rather than the request's interval, which
            // the library treats as the wanted rate; expiration and the number of updates are not
            // applied, so updates run until removed.
            manager(client).requestLocationUpdates(provider, request.getFastestInterval(), request.getSmallestDisplacement(), listener,
                    looper != null ? looper : Looper.getMainLooper());
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        private PendingResult<Status> remove(GoogleApiClient client, Object key) {
            android.location.LocationListener listener = listeners.remove(key);
            if (listener != null) {
                manager(client).removeUpdates(listener);
            }
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            Location last = null;
            for (String provider : manager(client).getProviders(true)) {
                Location location = manager(client).getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            return last;
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            return requestLocationUpdates(client, request, listener, null);
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener, Looper looper) {
            return request(client, request, listener, new PlatformListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            }, looper);
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationCallback callback, Looper looper) {
            return request(client, request, callback, new PlatformListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }
            }, looper);
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            return remove(client, listener);
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationCallback callback) {
            return remove(client, callback);
        }

        // Not stood in for: nothing in the app calls these.
        @Override
        public LocationAvailability getLocationAvailability(GoogleApiClient client) {
            throw new UnsupportedOperationException();
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent intent) {
            throw new UnsupportedOperationException();
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent intent) {
            throw new UnsupportedOperationException();
        }

        @Override
        public PendingResult<Status> setMockMode(GoogleApiClient client, boolean mockMode) {
            throw new UnsupportedOperationException();
        }

        @Override
        public PendingResult<Status> setMockLocation(GoogleApiClient client, Location location) {
            throw new UnsupportedOperationException();
        }

        @Override
        public PendingResult<Status> flushLocations(GoogleApiClient client) {
            throw new UnsupportedOperationException();
        }
    }

    private abstract static class PlatformListener implements android.location.LocationListener {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /** The API's client: it needs no remote service, so it is connected as soon as it is asked to be. */
    private static class PlatformClient implements Api.Client {
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks callbacks;
        private boolean connected;

        PlatformClient(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            this.handler = new Handler(looper);
            this.callbacks = callbacks;
        }

        /** Reported on the client's looper, as the GoogleApiClient requires. */
        @Override
        public void connect(BaseGmsClient.ConnectionProgressReportCallbacks progress) {
            handler.post(() -> {
                connected = true;
                progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                callbacks.onConnected(null);
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            // Always false here, so between connect() and the posted runnable the client reads as
            // neither connected nor connecting, unlike the library's clients.
            return false;
        }

        @Override
        public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return null;
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }
}
