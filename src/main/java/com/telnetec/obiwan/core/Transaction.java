/*
 * Holds a transaction id in a package-visible field, read through getTx_Id.
 */
package com.telnetec.obiwan.core;

public class Transaction {

    String tx_id;

    public String getTx_Id() {
        return tx_id;
    }
}
