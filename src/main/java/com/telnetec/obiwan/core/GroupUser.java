package com.telnetec.obiwan.core;

/**
 * It is basically a subclass of Profile which contains the additional field of
 * {@link #isInGroup} which is used to check whether the user belongs to a
 * particular group or not
 * 
 */

public class GroupUser extends Profile {

    /**
     * Stays false until setIsInGroup is called; it is kept apart from the fields inherited from
     * Profile.
     */
    private boolean isInGroup;

    public boolean isInGroup() {
        return isInGroup;
    }

    public void setIsInGroup(boolean inGroup) {
        isInGroup = inGroup;
    }
}
