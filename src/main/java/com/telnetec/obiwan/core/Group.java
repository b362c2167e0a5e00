package com.telnetec.obiwan.core;

/**
 * Entity class for the server API for group
 * 
 */
public class Group extends BaseGroup implements Comparable {
    String[] leader_ids, system_flags;
    String join_link;
    String organization_id;
    int membercount;
    int online_user_count;
    long last_activity;
    boolean removable;

    // nullable boolean flags; instead of using primitives; used as user configurable field
    @Deprecated
    private Boolean inviteable;// Nullable boolean flags; instead of using
                               // primitives;

    private String convo_mode;

    private String invitation_mode;

    private Boolean join_link_disabled;

    /**
     * represents whether the group is a single speaker group or not. It is used
     * as user configurable boolean field
     */
    private Boolean floor_control;

    /**
     * Field to represent whether the group is accessible by all users or
     * restricted to the group members only (that is could be accessed only by
     * covering the message group using scan barcode or through a email invite
     * by inviting them to join that particular group)
     */
    private Boolean membership_restricted;

    /*
     * Returns true if the group has a non-empty organization id.
     */
    public boolean isManaged() {
        // organization id may be an empty string
        return organization_id != null && !organization_id.equals("");
    }

    /**
     * A larger last_activity sorts first: 200 against 100 gives -1. Groups with equal activity
     * compare as 0 whatever their ids, and a non-Group argument throws ClassCastException.
     */
    @Override
    // to sort the MessageGroup from newest to oldest
    public int compareTo(Object anotherInstance) {
        int result = getLastActivity() < ((Group)anotherInstance).getLastActivity() ? 1
                : getLastActivity() == ((Group)anotherInstance).getLastActivity() ? 0 : -1;
        return result;
    }

    /**
     * Returns the member count of a messagegroup
     * 
     * @return the member count
     */
    public int getMembercount() {
        return membercount;
    }

    /**
     * Returns the count of members who have device in online state
     * 
     * @return count of online members of a messagegroup
     */
    public int getOnlineUserCount() {
        return online_user_count;
    }

    /**
     * Returns the last activity (any message in a group)
     * 
     * @return the last message's timestamp
     */
    public long getLastActivity() {
        return last_activity;
    }

    /**
     * This feature is deprecated to set inviteable member field
     * 
     * @return boolean value representing a member is inviteable or not
     */
    @Deprecated
    public boolean isInviteable() {
        // Unboxes inviteable directly, so a null value throws NullPointerException.
        return inviteable;
    }

    /**
     * Returns whether this group is removable or not
     * 
     * @return boolean true if removable otherwise false
     */
    public boolean isRemovable() {
        return removable;
    }

    /**
     * Returns the leader identifiers of a messagegroup
     * 
     * @return the array list of leader identifiers
     */
    public String[] getLeaderIds() {
        return leader_ids;
    }

    /**
     * Returns whether group leader identifiers contains the passed user identifier
     * 
     * @param userId
     *            represents the identifier of a user
     * @return true if that users is leader in that group else false
     */
    public boolean isUserALeader(String userId) {
        // A null list means no leaders. A null userId returns false, but a null entry in the list
        // throws.
        if (this.leader_ids != null) {
            for (String leaderId : this.leader_ids) {
                if (leaderId.equals(userId)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns link that can be used to join the group
     * 
     * @return the shareable link for the group
     */
    public String getShareLink() {
        return join_link;
    }

    /**
     * Returns true if the join link of the group is enabled, else false.
     */
    public boolean isShareLinkEnabled() {
        // join_link_disabled must be set, because unboxing null throws NullPointerException;
        // unlike isSingleSpeakerEnabled, there is no default here.
        return !join_link_disabled;
    }

    /**
     * Returns the type of group, that is a echo group or a regular group
     * 
     * @return the GroupType enum, that can be one of two values : ECHO, REGULAR
     */
    public GroupType getType() {
        // An "echo" flag in any letter case makes the group ECHO; with no flags at all the group
        // is REGULAR.
        if (system_flags != null) {
            for (String flag : system_flags) {
                if ("echo".equalsIgnoreCase(flag)) {
                    return GroupType.ECHO;
                }
            }
            return GroupType.REGULAR;
        }
        return GroupType.REGULAR;
    }

    /**
     * What users in the group can talk
     */
    public TalkPermission getTalkPermission() {
        return TalkPermissionHelper.fromServerValue(convo_mode);
    }

    /**
     * Who in the group can invite people to the group.
     */
    public InvitationPermission getInvitationPermission() {
        // A null or unrecognised invitation_mode throws from the helper.
        return InvitationPermissionHelper.fromServerValue(invitation_mode);
    }

    /**
     * Returns whether floor control mode is enabled or not. See
     * {@link #floor_control} for a description of Floor Control.
     * 
     * @return the boolean true enabled and false disabled
     */
    public boolean isSingleSpeakerEnabled() {
        return (floor_control == null) ? false : floor_control;
    }

    /**
     * See {@link #membership_restricted} for the description
     */
    public boolean isGroupAccessRestricted() {
        // membership_restricted must be set, because unboxing null throws NullPointerException.
        return membership_restricted;
    }

    @Override
    public String toString() {
        // The third count is offline members: 10 members with 4 online prints 6.
        return id + " " + name + " " + initials + " " + membercount + " " + online_user_count + " " + (membercount - online_user_count) + " "
                + last_activity;
    }

    public enum GroupType {
        REGULAR, // Regular Group
        ECHO; // Echo Group
    }


}
