/*
 * Bundles the values for creating a user, set once in the constructor; the arrays are stored as
 * passed, not copied, and there are no getters.
 */
package com.telnetec.obiwan.core;

public class UserCreate {

    private String uid;
    private String name;
    private String password;
    private String[] emails;
    private String[] phones;


    public UserCreate(String uid, String name, String password, String[] emails, String[] phones) {
        this.uid = uid;
        this.name = name;
        this.password = password;
        this.emails = emails;
        this.phones = phones;
    }

}
