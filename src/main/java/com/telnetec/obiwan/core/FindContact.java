/*
 * Holds one email string, which can be set but has no getter.
 */
package com.telnetec.obiwan.core;

public class FindContact {

    private String email;

    public void setEmail(String email) {
        this.email = email;
    }
}
