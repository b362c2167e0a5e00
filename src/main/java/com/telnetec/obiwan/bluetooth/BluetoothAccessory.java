/*
 * Holds the identity and last-reported state of one accessory and derives a five-LED pairing
 * pattern from its name. Name and address are fixed by the constructor. Package-private setters
 * record the values the accessory reports, and public getters expose them.
 * getLedPairingSequenceString hashes the name with computeSha1Hash, turns the first four digest
 * bytes into base-3 digits, and hands the resulting LedColor array to getStringFromLedArray for
 * the letter string. getChassisColorEnumFromChassisId maps a received colour id to ChassisColor
 * through a static lookup table built on first use.
 */
package com.telnetec.obiwan.bluetooth;

import android.util.SparseArray;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import timber.log.Timber;

/**
 * BluetoothAccessory keeps track of the accessory's parameters.
 */
public class BluetoothAccessory {

    /**
     * Shared by all instances and keyed by ChassisColor ordinal, so id 0 maps to UNDEF and id 5 to
     * CLEAR.
     */
    private static SparseArray<ChassisColor> chassisColorArray;

    private final String name;
    private final String address;
    private String hardwareModelName;
    private String serialNumber;
    private String firmwareVersion;
    private String bootloaderVersion;
    private String hardwareVersion;
    private int accessoryState = 10;
    private int batteryStatus = 0;
    private int batteryPercentage;
    private boolean pttButtonOn;
    private boolean muteSwitchOn;
    private boolean connectedToPhone;
    private int chassisColorId;
    /**
     * setPttButtonOn(false) sets this to null; setPttSourceStreamKey can set it at any time.
     */
    private String pttSourceStreamKey;

    /**
     * Every other field keeps its default until a setter runs. A null name or address throws
     * IllegalArgumentException, but an empty string is accepted.
     */
    public BluetoothAccessory(String name, String address) {
        if (name == null || address == null) {
            throw new IllegalArgumentException("Name and address cannot be null");
        }
        this.name = name;
        this.address = address;
    }


    /**
     * Declaration order sets each colour's base-3 digit in the pairing sequence (WHITE 0, RED 1,
     * BLUE 2). Reordering or adding constants changes the sequence derived from every name.
     */
    public enum LedColor {
        WHITE,
        RED,
        BLUE,
    }

    /**
     * The ordinal is the id the accessory sends, so reordering constants changes the meaning of
     * received ids; appending one leaves the existing ids as they are.
     */
    public enum ChassisColor {
        UNDEF,
        IRIDESCENT_COBALT,
        IRIDESCENT_ROSE,
        BLACK_GRADIENT,
        SILVER_GRADIENT,
        CLEAR,
    }

    /**
     * Returns led pairing sequence string from the accessory name or null on error.
     * The string is composed of R, W and B chars.
     *
     * @param accessoryName accessory name to get led sequence from
     * @return {@code String}
     */
    public static String getLedPairingSequenceString(String accessoryName) {
        String sequeceOfLeds;
        // A null or empty name returns null instead of throwing, and so does a hashing failure
        // below, so callers must handle a null sequence.
        if (accessoryName == null || accessoryName.isEmpty()) {
            Timber.e("Accessory accessoryName null or empty");
            sequeceOfLeds = null;
        } else {
            byte[] sha1HashAccessoryName = computeSha1Hash(accessoryName);
            // error with hashing
            if (sha1HashAccessoryName == null) {
                Timber.e("Failed to compute sha1 hash on the accessory name");
                sequeceOfLeds = null;
            }
            else {
                // Clearing the top bit of the first byte makes the big-endian int read by
                // ByteBuffer non-negative (0 to 2^31-1), so the modulo in the loop never produces
                // a negative array index.
                byte[] bytesToRemove32ndBit = new byte[4];
                final byte byteToRemove32ndBit = (byte)0x7f;
                bytesToRemove32ndBit[0] = (byte) (sha1HashAccessoryName[0] & byteToRemove32ndBit);
                bytesToRemove32ndBit[1] = sha1HashAccessoryName[1];
                bytesToRemove32ndBit[2] = sha1HashAccessoryName[2];
                bytesToRemove32ndBit[3] = sha1HashAccessoryName[3];
                int fourLeastSignificantBytes = ByteBuffer.wrap(bytesToRemove32ndBit).getInt();
                // the result has to be positive
                long positiveNumberNotBiggerThanMaxInt = fourLeastSignificantBytes & 0xFFFFFFFFL;
                // Five base-3 digits give 243 possible sequences, so only the hash value modulo
                // 243 affects the result.
                long mandatedLedCount = 5;
                LedColor [] ledPatternArray = new LedColor[(int) mandatedLedCount];
                // call an algo, which should give us reproducible results from a same String
                int colorCount = LedColor.values().length;
                // Each pass takes the lowest remaining base-3 digit, least significant first. For
                // 50: 50%3=2 gives BLUE, then 16%3=1 RED, 5%3=2 BLUE, 1%3=1 RED and 0%3=0 WHITE.
                // The array BLUE, RED, BLUE, RED, WHITE is then reversed by getStringFromLedArray
                // to "WRBRB".
                for (int i = 0; i < mandatedLedCount; ++i) {
                    long whichLed = positiveNumberNotBiggerThanMaxInt % colorCount;
                    ledPatternArray[i] = LedColor.values()[((int) whichLed)];
                    positiveNumberNotBiggerThanMaxInt /= colorCount;
                }
                // convert enum to String of letters
                sequeceOfLeds = getStringFromLedArray(ledPatternArray);
            }
        }
        return sequeceOfLeds;
    }

    /**
     * Returns the chassis color enum for a color id the accessory sends.
     * The id is the enum's ordinal.
     *
     * @param chassisColorID received colorId
     * @return {@code BluetoothAccessory.ChassisColor}
     */
    public static ChassisColor getChassisColorEnumFromChassisId(int chassisColorID) {
        // lazily built on first use
        if (chassisColorArray == null || chassisColorArray.size() < 1) {
            // The table is rebuilt whenever it is missing or empty, with each ChassisColor stored
            // under its ordinal.
            chassisColorArray = new SparseArray<>(ChassisColor.values().length);
            for (ChassisColor chassisColor : ChassisColor.values()) {
                chassisColorArray.put(chassisColor.ordinal(), chassisColor);
            }
        }
        // SparseArray.get returns null for a key it lacks, so an id outside 0 to 5 yields null
        // rather than UNDEF.
        return chassisColorArray.get(chassisColorID);
    }

    /**
     * Creates a String from led array (most right goes first).
     * @param androidLedArray array of led colors
     * @return sequence in String representation
     */
    private static String getStringFromLedArray(LedColor [] androidLedArray) {

        // Letters are appended in array order and the builder is then reversed, so the last array
        // element comes first. All three LedColor constants have a case, so a five-element array
        // always gives five letters.
        StringBuilder stringBuilder = new StringBuilder();

        for (LedColor sequencePart : androidLedArray) {
            switch (sequencePart) {
                case WHITE:
                    stringBuilder.append('W');
                    break;
                case RED:
                    stringBuilder.append('R');
                    break;
                case BLUE:
                    stringBuilder.append('B');
                break;
                default:
                    Timber.e("Unknown color case: %s",
                             sequencePart.name());
            }
        }
        // we want to send from right to left
        return stringBuilder.reverse().toString();
    }

    /**
     * Helper method to compute a SHA1 hash, used for the ledPairing sequence
     *
     * @param stringToHash - the string to be hashed
     * @return {@code byte[]} raw digest
     */
    private static byte[] computeSha1Hash(String stringToHash){
        byte [] digest;
        try {
            // The name is encoded as UTF-8 so the digest does not depend on the device's default
            // charset. The whole 20-byte SHA-1 digest is returned, and the caller reads only its
            // first four bytes.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(stringToHash.getBytes("UTF-8"), 0, stringToHash.getBytes("UTF-8").length);
            digest = md.digest();
        }
        catch(NoSuchAlgorithmException | UnsupportedEncodingException e){
            // Either checked exception is logged at debug level and becomes a null result, which
            // getLedPairingSequenceString turns into a null sequence.
            Timber.d(e, "Error trying to compute hash");
            digest = null;
        }
        return digest;
    }

    public String getName() {
        return this.name;
    }
    public String getAddress() {
        return this.address;
    }

    public String getHardwareModelName() { return this.hardwareModelName; }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHardwareVersion() { return hardwareVersion; }

    public boolean isMuteSwitchOn() { return muteSwitchOn; }

    public boolean isConnectedToPhone() {
        return connectedToPhone;
    }

    public int getBatteryPercentage() {
        return batteryPercentage;
    }

    public int getChassisColorId() {
        return chassisColorId;
    }

    public String getPttSourceStreamKey() {
        return pttSourceStreamKey;
    }

    @Override
    public String toString() {
        // Covers model, versions, battery and button state; name, address, chassis colour and
        // phone connection are left out.
        return "*Orion Accessory: " +
               "Model: " + hardwareModelName +
               "Serial: " + serialNumber +
               "Hardware: " + hardwareVersion +
               "Bootloader: " + bootloaderVersion +
               "Firmware: " + firmwareVersion +
               "Battery level: " + batteryPercentage +
               "PTT button: " + pttButtonOn +
               "Mute button: " + muteSwitchOn;
    }

    /**
     * Stores the raw id as received; getChassisColorEnumFromChassisId is what maps such an id to
     * ChassisColor.
     */
    void setChassisColorId(int chassisColorId) {
        this.chassisColorId = chassisColorId;
    }

    void setBatteryStatus(int batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    int getBatteryStatus() {
        return batteryStatus;
    }

    void setAccessoryState(int accessoryState) {
        this.accessoryState = accessoryState;
    }

    int getAccessoryState() {
        return accessoryState;
    }

    void setPttSourceStreamKey(String pttSourceStreamKey) {
        this.pttSourceStreamKey = pttSourceStreamKey;
    }

    void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    void setBootloaderVersion(String bootloaderVersion) {
        this.bootloaderVersion = bootloaderVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    void setMuteButtonOn(boolean isMuteSwitchOn) {
        this.muteSwitchOn = isMuteSwitchOn;
    }

    /**
     * Turning the button off also clears pttSourceStreamKey, so no key from an earlier press
     * remains. Turning it on leaves the key unchanged.
     */
    void setPttButtonOn(boolean isPttButtonOn) {
        this.pttButtonOn = isPttButtonOn;
        if (!isPttButtonOn) {
            this.pttSourceStreamKey = null;
        }
    }

    boolean isPttButtonOn() {
        return pttButtonOn;
    }

    /**
     * Each call is logged at debug level before the flag is stored.
     */
    void setConnectedToPhone(boolean connectedToPhone) {
        Timber.d("Set connected to phone: %b",
                     connectedToPhone);
        this.connectedToPhone = connectedToPhone;
    }

    void setBatteryPercentage(int batteryPercentage) {
        this.batteryPercentage = batteryPercentage;
    }

    public void setHardwareModelName(String hardwareModelName) { this.hardwareModelName = hardwareModelName; }
}
