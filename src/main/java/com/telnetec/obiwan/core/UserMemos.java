/*
 * Wraps an array of Memo values exposed by one getter.
 */
package com.telnetec.obiwan.core;

@SuppressWarnings("PMD.ShortMethodName")
public class UserMemos {
    private Memo[] memos;

    public Memo[] getMemos() {
        return memos;
    }
}
