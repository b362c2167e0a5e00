package com.telnetec.obiwan.core;

/**
 * An entity class for payload used by the network client <br>
 * The main payload data is
 * <p>
 * {@link #group}
 * <p>
 * {@link #group_id}
 * <p>
 * {@link #invitor}
 * <p>
 * For an invite event, both {@link #group}/{@link #group_id} fields could be
 * used to retrieve the details of the group to which the user has been invited
 * to join.
 * 
 * <p>
 * In the case of invitations, the invitor is represented by a Profile
 * object(id, first_name,last names...)
 * 
 */
public class Payload {

    /**
     * For invites, either group_id or group may identify the group; the getters return null for
     * whichever is absent.
     */
    private String group_id;
    Profile invitor;
    private Group group;

    // No-args constructor
    public Payload() {
    }

    public String getGroupId() {
        return this.group_id;
    }

    public Profile getInvitor() {
        return this.invitor;
    }

    public Group getGroup() {
        return group;
    }
}
