package com.telnetec.obiwan.core;

/**
 * Represents who is allowed to invite to a group, in the corresponding
 * permission settings view.
 */
public enum InvitationPermission {
    /**
     * Default settings for scope: Anyone can invite other users to join the group
     */
    DEFAULT,
    /**
     * Leaders-only settings for scope: Only leaders can invite people to join the group
     */
    LEADER_ONLY
}
