/*
 * Base data for spec entries: a name, the UUID both as given and parsed, a type and a required
 * flag, set by the constructor and setters.
 */
package com.telnetec.obiwan.bluetooth;

import java.util.UUID;

/**
 * Superclass for services and characteristics (and their subclasses)
 */
abstract class GattAttribute {
    private String      uuidString;
    private UUID        uuid;

    private String      name;
    private String      type;

    private boolean     required;

    GattAttribute( String name, String uuidString ) {
        this.name = name;
        this.uuidString = uuidString;
        if ( uuidString != null ) {
            // A malformed string throws IllegalArgumentException from UUID.fromString, and a null
            // string leaves uuid null.
            this.uuid = UUID.fromString( this.uuidString );
        }
    }

    String getUuidString() {
        return uuidString;
    }

    String getName() {
        return name;
    }

    void setType(String type) {
        this.type = type;
    }

    void setRequired(boolean required) {
        this.required = required;
    }
}
