/*
 * Holds a single name, which can be set but is never read back through any method.
 */
package com.telnetec.obiwan.core;

public class CreateGroup {

    private String name;

    public void setName(String name) {
        this.name = name;
    }
}
