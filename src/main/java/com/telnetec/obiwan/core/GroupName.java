/*
 * Holds a single name that can be set but not read through a getter.
 */
package com.telnetec.obiwan.core;

public class GroupName {

    private String name;

    public void setName(String name) {
        this.name = name;
    }
}
