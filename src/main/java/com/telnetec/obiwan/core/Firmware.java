package com.telnetec.obiwan.core;

/**
 * The Class Firmware is the POJO object for the firmware API.
 * It holds the request and response fields of the firmware REST API calls.
 * 
 */
public class Firmware {
    private String firmwareVersion;
    private String hardwareVersion;
    private String hardwareName;
    private String serialNumber;
    private String status;
    private String url;
    private String recommendedVersion;
    private String sha256sum;
    /**
     * Boxed so an absent value stays null; isForced reads null as false.
     */
    private Boolean forced = null;

    /**
     * Setters fill the request fields; the getters read the response fields.
     */
    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setHardwareName(String hardwareName) {
        this.hardwareName = hardwareName;
    }

    public String getStatus() {
        return status;
    }

    public String getRecommendedVersion() {
        return recommendedVersion;
    }

    public String getUrl() {
        return url;
    }

    public String getSha256sum() {
        return sha256sum;
    }

    public boolean isForced() {
        return (forced == null) ? false : forced;
    }
}
