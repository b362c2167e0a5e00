/*
 * Holds the parsed spec's name, version and list of services, in final fields set once by the
 * constructor.
 */
package com.telnetec.obiwan.bluetooth;

import java.util.List;

/**
 * The parsed GATT spec used by GattHelper.
 */
class OrionGattSpec {

    private final String            name;
    private final String            version;

    private final List<GattService> services;

    OrionGattSpec( String name, String version, List<GattService> services ) {
        if (name == null
                || version == null
                || services == null) {
            // Any null part is rejected here, so getServices never returns null.
            throw new IllegalArgumentException( "Incomplete spec parameters" );
        }
        this.name = name;
        this.version = version;

        this.services = services;
    }

    /**
     * Returns the list given to the constructor itself, not a copy.
     */
    List<GattService> getServices() {
        return services;
    }
}
