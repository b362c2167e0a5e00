package com.telnetec.obiwan.api;

import com.google.gson.annotations.SerializedName;
import com.telnetec.obiwan.core.Group;

/**
 * Used as a serialized representation for a list of {@link Group}s.
 */
public class GroupsListResponseBody {

    @SerializedName("groups")
    private Group[] groups;

    /**
     * Returns the parsed array itself, or null when "groups" is absent.
     */
    public Group[] toGroups() {
        return groups;
    }
}
