package com.telnetec.obiwan.api;

import com.google.gson.annotations.SerializedName;
import com.telnetec.obiwan.core.Group;

/**
 * Used as a serialized representation for a {@link Group}.
 */
public class JoinDeepLinkGroupResponseBody {

    @SerializedName("groups")
    private Group[] groups;

    /**
     * Only the first group is used; an empty array throws ArrayIndexOutOfBoundsException.
     */
    public Group toGroup() {
        return groups[0];
    }
}
