/*
 * A spec service whose characteristics are kept both as a list in spec order and as a map keyed by
 * UUID string.
 */
package com.telnetec.obiwan.bluetooth;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GattService extends GattAttribute {

    private List<GattCharacteristic>            characteristics;

    private Map<String, GattCharacteristic>     characteristicsMap;

    GattService( String name, String uuidString ) {
        super( name, uuidString );
    }

    List<GattCharacteristic> getCharacteristics() {
        return characteristics;
    }

    Map<String, GattCharacteristic> getCharacteristicsMap() {
        return characteristicsMap;
    }

    /**
     * A null list leaves both fields as they were, so a new service's map stays null. With
     * duplicate UUIDs, the list keeps both entries and the map keeps the later one.
     */
    void setCharacteristics(List<GattCharacteristic> characteristics) {
        if ( characteristics != null ) {
            this.characteristics = characteristics;
            characteristicsMap =
                    new HashMap<>(characteristics.size());
            for (GattCharacteristic characteristic : characteristics) {
                characteristicsMap.put(characteristic.getUuidString(), characteristic);
            }
        }
    }
}
