package com.telnetec.obiwan.core;

/**
 * Request body listing the users to subscribe to and unsubscribe from a group.
 */
public class GroupUsersUpdate {

    private User[] subscribe;
    private User[] unsubscribe;

    public User[] getSubscribe() {
        return subscribe;
    }

    public void setSubscribe(User[] subscribe) {
        this.subscribe = subscribe;
    }

    public void setUnsubscribe(User[] unsubscribe) {
        this.unsubscribe = unsubscribe;
    }
}
