/*
 * Collects a profile change: a new name, emails and phones to add, and phones and emails to
 * remove. It has setters but no getters, and any field left unset stays null.
 */
package com.telnetec.obiwan.core;

public class ProfileUpdate {
    private String name;
    private String[] emails;
    private String[] phones;
    private String[] delete_phones;
    private String[] delete_emails;

    public void setName(String name) {
        this.name = name;
    }

    public void setEmails(String[] emails) {
        this.emails = emails;
    }

    public void setPhones(String[] phones) {
        this.phones = phones;
    }

    public void setDelete_phones(String[] deletePhones) {
        this.delete_phones = deletePhones;
    }

    public void setDelete_emails(String[] deleteEmails) {
        this.delete_emails = deleteEmails;
    }
}
