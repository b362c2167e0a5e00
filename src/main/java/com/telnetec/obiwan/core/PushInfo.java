/*
 * Holds a push registration id; service stays "gcm" because nothing here changes it.
 */
package com.telnetec.obiwan.core;

public class PushInfo {
    private String reg_id;
    private String service = "gcm";

    public String getRegId() {
        return reg_id;
    }

    public void setRegId(String regId) {
        this.reg_id = regId;
    }
}
