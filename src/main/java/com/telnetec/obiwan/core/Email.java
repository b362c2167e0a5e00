package com.telnetec.obiwan.core;

/**
 * One email entry of a profile, as the server lists it: its own id and the email text in body.
 */
public class Email {

    private String id;
    private String body;

    public String getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
