package com.telnetec.obiwan.core;

/**
 * Request body for associating the phone's contacts with users: the e-mail addresses and phone
 * numbers found in the address book.
 */
public class ContactUpload {

    private String[] emails;
    private String[] phones;

    public ContactUpload(String[] emails, String[] phones) {
        this.emails = emails;
        this.phones = phones;
    }
}
