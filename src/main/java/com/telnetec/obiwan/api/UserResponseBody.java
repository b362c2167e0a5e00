/*
 * Gson-mapped user payload that toUser turns into a core User. The id and groups are copied as
 * they are, while the own profile and each contact profile body are converted into Profile
 * objects.
 */
package com.telnetec.obiwan.api;

import com.google.gson.annotations.SerializedName;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.core.User;

public class UserResponseBody {
    @SerializedName("id")
    private String id;
    @SerializedName("profile")
    private ProfileResponseBody profileResponseBody;
    @SerializedName("contacts")
    private ProfileResponseBody[] contactsProfileResponseBodies;
    @SerializedName("groups")
    private Group[] groups;

    public User toUser() {
        User user = new User();
        user.setGroups(groups);
        user.setId(id);
        Profile profile = profileResponseBody.toProfile();
        user.setProfile(profile);

        // Contacts keep server order and match one-to-one; a missing "contacts" field leaves the
        // array null, so toUser needs it present.
        Profile[] profiles = new Profile[contactsProfileResponseBodies.length];
        for (int i = 0; i < profiles.length; i++) {
            profiles[i] = contactsProfileResponseBodies[i].toProfile();
        }
        user.setContacts(profiles);
        return user;
    }
}
