/*
 * Holds an array of user ids, stored by reference and with no getter.
 */
package com.telnetec.obiwan.core;

public class GroupOwners {

    private String[] user_ids;

    public void setUser_ids(String[] userId) {
        user_ids = userId;
    }
}
