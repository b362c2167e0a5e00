package com.telnetec.obiwan.core;

/**
 * Entity class for the server API for a user: its id, its own profile, its contacts and its
 * groups. A new user starts with an empty profile, never a null one.
 */
public class User {

    private String id;
    private Profile profile = new Profile();
    private Profile[] contacts;
    private Group[] groups;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public void setContacts(Profile[] contacts) {
        this.contacts = contacts;
    }

    public Group[] getGroups() {
        return groups;
    }

    public void setGroups(Group[] groups) {
        this.groups = groups;
    }
}
