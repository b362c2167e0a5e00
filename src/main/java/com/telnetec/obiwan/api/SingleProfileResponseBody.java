/*
 * Gson-mapped wrapper that reads the JSON "profile" object and converts it into a core Profile.
 */
package com.telnetec.obiwan.api;

import com.google.gson.annotations.SerializedName;
import com.telnetec.obiwan.core.Profile;

public class SingleProfileResponseBody {
    @SerializedName("profile")
    private ProfileResponseBody profileResponseBody;

    public Profile toProfile() {
        return profileResponseBody.toProfile();
    }
}
