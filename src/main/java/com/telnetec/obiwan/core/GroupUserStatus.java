package com.telnetec.obiwan.core;

/**
 * A entity class contains the {@link #presence} and {@link #group_id} of a user
 * in a specific group to which he belongs to.
 * 
 */
public class GroupUserStatus {

    private String group_id;
    private String presence;

    /**
     * Both getters return null when their field was never filled.
     */
    public String getPresence() {
        return presence;
    }

    public String getGroupId() {
        return group_id;
    }
}
