/*
 * Turns values read from the accessory's GATT characteristics into setter calls on a
 * BluetoothAccessory, keyed by the characteristic's readable name. isCharacteristicRegistered
 * checks a name against the known-name list. updateField then decodes the raw characteristic as a
 * trimmed string or an unsigned integer, depending on the name. Only some registered names have a
 * case in updateField; any other name reaches the default branch and throws. getPttSourceState
 * separately sorts a raw PTT Source payload into a button state by its length and first byte.
 */
package com.telnetec.obiwan.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Maps GATT characteristic values from Accessory to BluetoothAccessory properties.
 *
 */
class AccessoryMapper {

    // names of all known GATT characteristics
    private static final List<String> GATT_MAPPER = new ArrayList<>(28);
    static {
        // Order here has no effect, since lookups use string equality only; entries that
        // updateField does not decode, such as the audio, PTT and firmware-update names, still
        // count as registered.
        GATT_MAPPER.add("Model Number String");
        GATT_MAPPER.add("Serial Number String");
        GATT_MAPPER.add("Hardware Revision String");
        GATT_MAPPER.add("Firmware Revision String");
        GATT_MAPPER.add("Software Revision String");
        GATT_MAPPER.add("Battery Level");
        GATT_MAPPER.add("Device Color ID");
        GATT_MAPPER.add("Device State");
        GATT_MAPPER.add("James Bonding");
        GATT_MAPPER.add("Orion App Notification");
        GATT_MAPPER.add("Battery Status");
        GATT_MAPPER.add("Audio Transmit State");
        GATT_MAPPER.add("Mute Button");
        GATT_MAPPER.add("FW Update Info");
        GATT_MAPPER.add("FW Update Request");
        GATT_MAPPER.add("FW Update Data");
        GATT_MAPPER.add("Orion Client Error");
        GATT_MAPPER.add("Opus Audio Source 1");
        GATT_MAPPER.add("Opus Audio Source 2");
        GATT_MAPPER.add("Opus Audio Source 3");
        GATT_MAPPER.add("Opus Audio Source 4");
        GATT_MAPPER.add("Opus Audio Sink 1");
        GATT_MAPPER.add("Opus Audio Sink 2");
        GATT_MAPPER.add("Opus Audio Sink 3");
        GATT_MAPPER.add("Opus Audio Sink 4");
        GATT_MAPPER.add("Orion Audio Prequeue Length");
        GATT_MAPPER.add("PTT Source");
        GATT_MAPPER.add("PTT Sink");
        GATT_MAPPER.add("VFW Notification Command");
    }

    /**
     * Button state returned by getPttSourceState for a PTT Source payload.
     */
    enum PttSourceState {
        BUTTON_DOWN_ENCRYPTED,
        BUTTON_DOWN_UNENCRYPTED,
        BUTTON_UP
    }

    /**
     * Maps the field value from an Accessory to a BluetoothAccessory attribute.
     *
     * @param bluetoothAccessory A BluetoothAccessory object that has attributes to set.
     * @param characteristicName A characteristic name from GATT_MAPPER
     * @param characteristicValue A GATT characteristic from Accessory.
     */
    static void updateField(BluetoothAccessory bluetoothAccessory,
                            String characteristicName,
                            BluetoothGattCharacteristic characteristicValue) {
        // A null name or characteristic is ignored quietly and never reaches the default branch,
        // which would throw.
        if (characteristicName == null || characteristicValue == null) { return; }

        switch (characteristicName) {
            case "Model Number String":
                // getStringValue(0) decodes the whole value from offset 0; when it is null the
                // model name falls back to a fixed default rather than to an empty string.
                if (characteristicValue.getStringValue(0) == null) {
                    bluetoothAccessory.setHardwareModelName("onyx2");
                } else {
                    bluetoothAccessory.setHardwareModelName(trimCharacteristicValue(characteristicValue
                            .getStringValue(0)));
                }
                break;

            // String fields pass through trimCharacteristicValue, so a null read becomes an empty
            // string and surrounding whitespace is removed.
            case "Serial Number String":
                bluetoothAccessory.setSerialNumber(trimCharacteristicValue(characteristicValue
                        .getStringValue(0)));
                break;

            case "Hardware Revision String":
                bluetoothAccessory.setHardwareVersion(trimCharacteristicValue(characteristicValue
                        .getStringValue(0)));
                break;

            // The Firmware Revision String is stored as the bootloader version; the firmware
            // version comes from Software Revision String below.
            case "Firmware Revision String":
                bluetoothAccessory.setBootloaderVersion(trimCharacteristicValue(characteristicValue
                        .getStringValue(0))
                );
                break;

            case "Software Revision String":
                String firmwareVersion = trimCharacteristicValue(characteristicValue
                        .getStringValue(0));
                // An empty version is logged as an error but still stored, replacing any earlier
                // value.
                if (firmwareVersion.isEmpty()) {
                    Timber.e("Got empty firmware version from Accessory");
                }
                bluetoothAccessory.setFirmwareVersion(firmwareVersion);
                break;

            case "Device Color ID":
                // Decoded as an unsigned 32-bit little-endian integer and stored as the raw color
                // ID without mapping it to a ChassisColor.
                int chassisColorId = characteristicValue
                        .getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32,
                                BluetoothAccessory.ChassisColor.UNDEF.ordinal());
                bluetoothAccessory.setChassisColorId(chassisColorId);
                break;


            // Battery level, battery status and device state are each one unsigned byte at offset
            // 0, passed on without a range check.
            case "Battery Level":
                bluetoothAccessory.setBatteryPercentage(characteristicValue
                        .getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                break;

            case "Battery Status":
                bluetoothAccessory.setBatteryStatus(characteristicValue
                        .getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                break;

            case "Device State":
                bluetoothAccessory.setAccessoryState(characteristicValue
                        .getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                break;

            case "Mute Button":
                // Only exactly 1 means pressed; 0 or any other byte value sets the mute button
                // off.
                if (characteristicValue
                        .getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) == 1) {
                    bluetoothAccessory.setMuteButtonOn(true);
                } else {
                    bluetoothAccessory.setMuteButtonOn(false);
                }
                break;

            // Reached by any name without a case, registered or not, for example "Opus Audio
            // Source 1".
            default:
                throw new RuntimeException("unknown characteristicName: "
                        + characteristicName);
        }
    }

    /**
     * Returns whether a given GATT characteristic is in AccessoryMapper
     *
     * @param characteristicName Name of characteristic to check
     * @return True if successfully found in AccessoryMapper. False otherwise.
     */
    static boolean isCharacteristicRegistered(String characteristicName) {
        // Linear scan with equals; a null name never matches, because equals on a non-null element
        // returns false for null.
        for (String characteristic : GATT_MAPPER) {
            if (characteristic.equals(characteristicName)) { return true; }
        }
        return false;
    }

    static PttSourceState getPttSourceState(byte[] pttSourceCharacteristic) {
        // An empty payload or a single zero byte means released; more than one byte, for example
        // 17, means pressed with an encrypted payload; one nonzero byte means pressed unencrypted.
        // A null array throws on the length check.
        if (pttSourceCharacteristic.length == 0 ||
                (pttSourceCharacteristic.length == 1 && pttSourceCharacteristic[0] == 0)) {
            return PttSourceState.BUTTON_UP;
        } else if (pttSourceCharacteristic.length > 1) {
            return PttSourceState.BUTTON_DOWN_ENCRYPTED;
        } else {
            return PttSourceState.BUTTON_DOWN_UNENCRYPTED;
        }
    }

    /**
     * Trims the value; if null value is received, we return an empty string instead of null.
     */
    private static String trimCharacteristicValue(String characteristic) {
        // The empty default is kept when the input is null, so callers never get null back.
        String charData = "";
        if (characteristic != null) {
            charData = characteristic.trim();
        }
        return charData;
    }
}
