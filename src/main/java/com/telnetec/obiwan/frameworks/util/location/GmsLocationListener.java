/*
 * Turns each location fix from Google Play services into the app's own Location model and
 * broadcasts it as JSON inside the app. It also posts the fix to the server as an "online" status
 * update, but only when the API channel is open and the obLocationPref preference is true.
 * onLocationChanged converts the fix and decides whether to send, and sendLocalUserLocationUpdate
 * builds the request and makes the callback-based Retrofit call. The API client sits in a static
 * field shared by every instance, so constructing a new listener replaces it for all of them.
 */
package com.telnetec.obiwan.frameworks.util.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.location.LocationListener;
import com.telnetec.obiwan.api.UserStatusRequestBody;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.frameworks.util.Util;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GmsLocationListener implements LocationListener {

    /**
     * Static and shared across instances; each constructor overwrites it, and
     * sendLocalUserLocationUpdate reloads it if it is null.
     */
    private static TelneTecApi mApiManager;
    private Context mContext;
    private SharedPreferences mSharedPrefs;

    // Status of user's provider settings

    private boolean isNetworkEnabled = true;
    private boolean isGPSEnabled = true;

    public GmsLocationListener(Context ctx) {
        this.mContext = ctx;
        mApiManager = TelneTec.getApiClient();
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    @Override
    public void onLocationChanged(Location gmsLocation) {
        OBLog.d(GmsLocationListener.class, "LocationListener");
        OBLog.d(GmsLocationListener.class, "   Location changed: ChannelOpen " + TelneTec.isApiChannelStateOpen());
        OBLog.d(GmsLocationListener.class, "       ** Location update **  || Lat: " + gmsLocation.getLatitude() + ", Lng: " + gmsLocation.getLongitude());
        OBLog.d(GmsLocationListener.class, "Location accuracy: " + gmsLocation.getLatitude() + " " + gmsLocation.getLongitude());

        // Convert the Android location update to TelneTec's core location model
        com.telnetec.obiwan.core.Location updatedLocation = new com.telnetec.obiwan.core.Location();
        updatedLocation.setLng(gmsLocation.getLongitude());
        updatedLocation.setLat(gmsLocation.getLatitude());
        // The cast truncates the float accuracy toward zero, so an accuracy of 12.7 metres is
        // stored as 12.
        updatedLocation.setAccuracy((long)gmsLocation.getAccuracy());
        // Android gives the fix time as milliseconds since the Unix epoch in UTC.
        updatedLocation.setTimestamp(gmsLocation.getTime());

        // Broadcast user's current local location on device
        String type = "evt-location-update-local-user";
        Util.broadcastMessage(mContext, type, TelneTec.getGson().toJson(updatedLocation));

        OBLog.d(GmsLocationListener.class, "Location accuracy model: " + updatedLocation.getLat() + " " + updatedLocation.getLng());

        /** If user channel state is open and the location preference is enabled, send location server update */
        if(TelneTec.isApiChannelStateOpen() && mSharedPrefs.getBoolean("obLocationPref", false)) {
            OBLog.d(GmsLocationListener.class, "Location Preference is enabled, broadcast");
            sendLocalUserLocationUpdate(updatedLocation);
        } else {
            OBLog.d(GmsLocationListener.class, "Location Preference is disabled or state channel closed, will not broadcast");
        }
    }

    /**
     * Sends the local user's current location to the server as a user status update
     * @param loc Location update
     */
    private void sendLocalUserLocationUpdate(com.telnetec.obiwan.core.Location loc) {
        Callback<Response> callback = new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                OBLog.d(GmsLocationListener.class, "updateLocalUserStatus(): " + response.getStatus());
            }
            @Override
            public void failure(RetrofitError retrofitError) {
                OBLog.e(GmsLocationListener.class, "updateLocalUserStatus(): FAILED");
            }
        };

        // Create user status change request
        UserStatusRequestBody requestBody = new UserStatusRequestBody();
        // Presence is always sent as "online" with every location update.
        requestBody.setPresence("online");

        // Create location model
        com.telnetec.obiwan.core.Location location = new com.telnetec.obiwan.core.Location();
        location.setLat(loc.getLat());
        location.setLng(loc.getLng());
        requestBody.setLocation(location);

        // Null check ApiManager object
        if (mApiManager == null) {
            mApiManager = TelneTec.getApiClient();
        }

        // Call method to update user status
        OBLog.d(GmsLocationListener.class, "Sending local user location update to server");
        // The callback only logs its result; a failed update is not retried, and the next location
        // fix triggers a fresh attempt.
        mApiManager.updateUserStatus(TelneTec.getToken(), TelneTec.getUserId_2(), requestBody, callback);
    }
}
