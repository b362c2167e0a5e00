package com.telnetec.obiwan.api;

import com.google.gson.annotations.SerializedName;
import com.telnetec.obiwan.core.Profile;

/**
 * Used as a serialized representation for a list of contact {@link Profile}s.
 */
public class ContactsListResponseBody {

    @SerializedName("contacts")
    private ProfileResponseBody[] contactsProfileResponseBodies;

    /**
     * Converts entries in order, so the result has the same length. An absent "contacts" field
     * leaves the array null, and this throws NullPointerException.
     */
    public Profile[] toContacts() {
        Profile[] contacts = new Profile[contactsProfileResponseBodies.length];
        for (int i = 0; i < contacts.length; i++) {
            contacts[i] = contactsProfileResponseBodies[i].toProfile();
        }

        return contacts;
    }
}
