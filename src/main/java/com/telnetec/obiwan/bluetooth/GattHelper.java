/*
 * Reads a JSON GATT spec from a raw resource once, while the helper is constructed, and builds it
 * into an OrionGattSpec of GattService and GattCharacteristic objects. It then answers lookups
 * against that spec by UUID string. Each lookup walks the services in spec order, and the
 * characteristic lookups stop at the first service whose UUID map holds the key. Any read failure,
 * or any missing required key, is thrown from the constructor as a RuntimeException, so a helper
 * that was built always has a spec. Optional keys fall back to fixed defaults while parsing.
 */
package com.telnetec.obiwan.bluetooth;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

class GattHelper {

    /**
     * Set once by loadOrionGattSpecFromDisk and not replaced afterwards. All lookup methods read
     * it.
     */
    private OrionGattSpec   orionGattSpec;
    private Context         context;

    GattHelper(Context context) {
        this.context = context;
        // Runs after context is assigned, because loadGattSpecJson opens the resource through it.
        loadOrionGattSpecFromDisk();
    }

    /**
     * Matches the UUID string exactly as written in the spec, so any difference in case or
     * formatting finds nothing and the method returns null. If two services list the same UUID,
     * the name from the earlier service wins.
     */
    String getCharacteristicName( String uuid ) {
        if ( orionGattSpec == null ) {
            throw new RuntimeException( "Tried to get characteristic name before loading GATT spec" );
        }

        String characteristicName = null;

        for ( GattService service : orionGattSpec.getServices() ) {
            if ( service.getCharacteristicsMap().containsKey( uuid ) ) {
                characteristicName = service.getCharacteristicsMap().get( uuid ).getName();
                break;
            }
        }

        return characteristicName;
    }

    GattCharacteristic getCharacteristic(String uuid ) {
        if ( orionGattSpec == null ) {
            throw new RuntimeException( "Tried to get characteristic before loading GATT spec" );
        }

        // A null UUID returns null here, before the map search. getCharacteristicSubscriptionIndex
        // relies on this to give -1.
        if ( uuid == null ) {
            return null;
        }
        GattCharacteristic characteristic = null;

        // Same first-match walk as getCharacteristicName, but it returns the characteristic object
        // itself.
        for ( GattService service : orionGattSpec.getServices() ) {
            if ( service.getCharacteristicsMap().containsKey( uuid ) ) {
                characteristic = service.getCharacteristicsMap().get( uuid );
                break;
            }
        }

        return characteristic;
    }

    /**
     * @return true if the spec contains a service with this UUID, else false
     */
    boolean isServiceRequired( String serviceUuid ) {
        if ( orionGattSpec == null ) {
            throw new RuntimeException( "Tried to get service parameter before loading GATT spec" );
        }

        boolean required = false;

        for ( GattService service : orionGattSpec.getServices() ) {
            // Calling equals on the argument means a null serviceUuid throws NullPointerException.
            // Only the presence of the UUID counts; the service's required flag from the JSON is
            // not read here.
            if ( serviceUuid.equals( service.getUuidString() ) ) {
                required = true;
                break;
            }
        }

        return required;
    }

    /**
     * @return true if the spec contains a characteristic with this UUID, else false
     */
    boolean isCharacteristicRequired( String charUuid ) {
        if ( orionGattSpec == null ) {
            throw new RuntimeException( "Tried to get characteristic parameter before loading GATT spec" );
        }

        boolean required = false;

        for ( GattService service : orionGattSpec.getServices() ) {
            // The break ends only the inner loop, so the outer loop keeps going over later
            // services, but the result cannot turn back to false. A null charUuid throws
            // NullPointerException at the first comparison.
            for ( GattCharacteristic characteristic : service.getCharacteristics() ) {
                if ( charUuid.equals( characteristic.getUuidString() ) ) {
                    required = true;
                    break;
                }
            }
        }

        return required;
    }

    /**
     * Returns -1 in three cases: a null UUID, a UUID absent from the spec, or a characteristic
     * whose JSON had no readable subscription-index. For example, a characteristic parsed with
     * subscription-index 3 returns 3. It still throws RuntimeException through getCharacteristic
     * if no spec is loaded.
     */
    int getCharacteristicSubscriptionIndex( String characteristicUuid ) {
        int subscriptionIndex = -1;

        GattCharacteristic characteristic = getCharacteristic( characteristicUuid );

        if ( characteristic == null ) {
            subscriptionIndex = -1;
        }
        else {
            subscriptionIndex = characteristic.getSubscriptionIndex();
        }

        return subscriptionIndex;
    }

    private void loadOrionGattSpecFromDisk() {
        // With the constructor as the only caller, orionGattSpec is always null here, so the
        // warning branch does not run.
        if ( orionGattSpec == null ) {
            JSONObject specJson;

            try {
                // Keys read with plain get calls are required: the spec's name, version and
                // services; each service's name, uuid and characteristics; and each
                // characteristic's name and uuid. A missing one throws JSONException out of the
                // whole load, so no partial spec is stored.
                specJson =  new JSONObject( loadGattSpecJson() );

                String specName = specJson.getString( "name" );
                String specVersion = specJson.getString( "version" );

                JSONArray servicesJsonArray = specJson.getJSONArray( "services" );

                List<GattService> services = new ArrayList<>( servicesJsonArray.length() );
                for (int serviceCounter = 0; serviceCounter < servicesJsonArray.length();
                        serviceCounter++) {
                    // turn JSONObject services into list of GattService objects
                    JSONObject serviceJson = servicesJsonArray.getJSONObject( serviceCounter );

                    String serviceName = serviceJson.getString( "name" );
                    String serviceUuid = serviceJson.getString( "uuid" );

                    GattService service = new GattService( serviceName, serviceUuid );

                    try {
                        // Android's getBoolean throws JSONException both for a missing key and for
                        // a value it cannot read as a boolean, so either case falls back to false.
                        boolean serviceIsRequired = serviceJson.getBoolean( "required" );
                        service.setRequired( serviceIsRequired );
                    } catch ( JSONException ignored ) {
                        // If the key isn't in the JSON object, setRequired(false)
                        service.setRequired( false );
                    }

                    JSONArray charJsonArray = serviceJson.getJSONArray( "characteristics" );

                    List<GattCharacteristic> characteristics = new ArrayList<>( charJsonArray
                            .length() );
                    for ( int charCounter = 0; charCounter < charJsonArray.length(); charCounter++ ) {
                        JSONObject characteristicJson =
                                charJsonArray.getJSONObject( charCounter );

                        String characteristicName = characteristicJson.getString( "name" );
                        String characteristicUuid = characteristicJson.getString( "uuid" );

                        GattCharacteristic characteristic;

                        try {
                            boolean characteristicNotifies =
                                    characteristicJson.getBoolean( "notify" );
                            characteristic =
                                    new GattCharacteristic(
                                            characteristicName,
                                            characteristicUuid,
                                            characteristicNotifies );
                        } catch ( JSONException ignored ) {
                            // The constructor with 2 params has 'false' as its subscribability
                            characteristic =
                                    new GattCharacteristic(
                                            characteristicName,
                                            characteristicUuid );
                        }

                        try {
                            // A subscription-index that cannot be read as a number also lands in
                            // the catch and stores -1, the same value GattCharacteristic starts
                            // with.
                            int subscriptionIndex = characteristicJson.getInt( "subscription-index" );
                            characteristic.setSubscriptionIndex( subscriptionIndex );
                        } catch ( JSONException ignored ) {
                            // If the key isn't in the JSON object, setSubscriptionIndex() to an invalid value.
                            characteristic.setSubscriptionIndex( -1 );
                        }

                        try {
                            boolean characteristicIsReadable = characteristicJson.getBoolean( "read" );
                            characteristic.setIsReadable( characteristicIsReadable );
                        } catch ( JSONException ignored ) {
                            // If the key isn't in the JSON object, setIsReadable(false)
                            characteristic.setIsReadable( false );
                        }

                        try {
                            String charType = characteristicJson.getString( "type" );
                            if ( charType == null ) {
                                characteristic.setType( "string" );
                            } else {
                                characteristic.setType( charType );
                            }
                        } catch ( JSONException ignored ) {
                            // If the key isn't in the JSON object, setType("string")
                            characteristic.setType( "string" );
                        }

                        // As with the other flags, a value that is not a boolean falls back to
                        // false here, just like a missing key.
                        try {
                            boolean characteristicRequiresNotifyDescriptor =
                                    characteristicJson.getBoolean( "requires-notify-descriptor" );
                            characteristic.setRequiresNotifyDescriptor(
                                    characteristicRequiresNotifyDescriptor);
                        } catch ( JSONException ignored ) {
                            // If the key isn't in the JSON object, setRequiresNotifyDescriptor(false)
                            characteristic.setRequiresNotifyDescriptor( false );
                        }

                        try {
                            boolean characteristicRequiresWriteCommand =
                                    characteristicJson.getBoolean( "requires-write-command" );
                            characteristic.setRequiresWriteCommand( characteristicRequiresWriteCommand );
                        } catch ( JSONException ignored ) {
                            // If the key isn't in the JSON object, setRequiresWriteCommand(false)
                            characteristic.setRequiresWriteCommand( false );
                        }

                        // Characteristics keep their file order in the list, and
                        // setCharacteristics builds the UUID map from that list.
                        characteristics.add( characteristic );
                    }

                    // Must run before any lookup, since it builds the UUID map that
                    // getCharacteristic and getCharacteristicName search.
                    service.setCharacteristics( characteristics );
                    services.add( service );
                }

                orionGattSpec = new OrionGattSpec( specName, specVersion, services );

            } catch ( JSONException e ) {
                // The JSONException becomes an unchecked exception, which escapes the GattHelper
                // constructor.
                throw new RuntimeException( "Error parsing spec into JSON object", e );
            }
        }
        else {
            Timber.w( "Attempting to load GATT spec more than once" );
        }
    }

    private String loadGattSpecJson() {
        try {
            // Opens the spec bundled as the raw resource orion_gatt_spec.
            InputStream inputStream = context.getResources().openRawResource( R.raw.orion_gatt_spec );

            // The buffer is sized from available() and filled by one read call, and the bytes are
            // then decoded as UTF-8 text.
            int size = inputStream.available();

            byte[] buffer = new byte[size];

            inputStream.read( buffer );

            inputStream.close();

            String json = new String( buffer, "UTF-8" );

            return json;

        }
        catch (IOException exception) {
            // Any IOException from opening, reading or closing is rethrown unchecked, so
            // construction of the helper fails.
            throw new RuntimeException( "Error loading spec from file", exception );
        }
    }

}
