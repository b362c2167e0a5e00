/*
 * Request payload for a user status update. Presence, mute flag, location-services flag and
 * location are filled in through setters and serialized by Gson under snake_case names.
 */
package com.telnetec.obiwan.api;

import com.google.gson.annotations.SerializedName;
import com.telnetec.obiwan.core.Location;

public class UserStatusRequestBody {
    @SerializedName("presence")
    private String presence;

    /**
     * Flags are boxed so an unset value stays null; Gson leaves out null fields by default, so
     * only values that were set are sent.
     */
    @SerializedName("muted")
    private Boolean muted;

    @SerializedName("location_services_disabled")
    private Boolean locationServicesDisabled;

    @SerializedName("location")
    private Location location;

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setPresence(String presence) {
        this.presence = presence;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setLocationServicesDisabled(Boolean locationServicesDisabled) {
        this.locationServicesDisabled = locationServicesDisabled;
    }
}
