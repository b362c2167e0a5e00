/*
 * Holds one uid string, which can be set but is never read back through a method.
 */
package com.telnetec.obiwan.core;

public class ForgotPassword {

    private String uid;

    public void setUid(String uid) {
        this.uid = uid;
    }
}
