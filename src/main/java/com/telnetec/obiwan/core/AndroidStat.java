/*
 * Holds one snapshot of a device's telephony and network readings, each filled separately through
 * its setter. Every field starts null and stays null until its setter is called. Nothing checks or
 * converts the values, and the class exposes no getters, so code outside can read them only by
 * direct field access within the package or by reflection.
 */
package com.telnetec.obiwan.core;

/*
 * Network stats of the device sent to the server <br>
 * The following data will be kept 
 * 	   <li>callState<br>
 * 	   <li>dataActivity<br>
 * 	   <li>dataState<br>
 * 	   <li>networkType<br>
 *     <li>networkCountryISO<br> 
 *     <li>networkOperator<br>
 *     <li>networkOperatorName<br>
 *     <li>phoneType<br>
 *     <li>simCountryISO<br>
 *     <li>simOperator<br>
 *     <li>simOperatorName<br>
 *     <li>simState<br>
 *     <li>networkRoaming<br>
 *     <li>signalStrengthWifi
 * 
 *
 */
public class AndroidStat {
    /**
     * Call, data and network states are kept as free text, so any string passed in, including
     * null, is stored exactly as given.
     */
    String callState, dataActivity, dataState, networkType;
    String networkCountryISO, networkOperator, networkOperatorName, phoneType, simCountryISO, simOperator, simOperatorName, simState;
    /**
     * Boxed Integer and Boolean are used rather than int and boolean, so a reading that was never
     * set stays null instead of reading as 0 or false.
     */
    Integer signalStrengthWifi;
    Boolean networkRoaming;

    public void setCallState(String callState) {
        this.callState = callState;
    }

    public void setDataActivity(String dataActivity) {
        this.dataActivity = dataActivity;
    }

    public void setDataState(String dataState) {
        this.dataState = dataState;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setNetworkCountryISO(String networkCountryISO) {
        this.networkCountryISO = networkCountryISO;
    }

    public void setNetworkOperator(String networkOperator) {
        this.networkOperator = networkOperator;
    }

    public void setNetworkOperatorName(String networkOperatorName) {
        this.networkOperatorName = networkOperatorName;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    public void setSimCountryISO(String simCountryISO) {
        this.simCountryISO = simCountryISO;
    }

    public void setSimOperator(String simOperator) {
        this.simOperator = simOperator;
    }

    public void setSimOperatorName(String simOperatorName) {
        this.simOperatorName = simOperatorName;
    }

    public void setSimState(String simState) {
        this.simState = simState;
    }

    public void setNetworkRoaming(Boolean networkRoaming) {
        this.networkRoaming = networkRoaming;
    }

    /**
     * No range is enforced here, so any Integer value, or null, is accepted.
     */
    public void setSignalStrengthWifi(Integer signalStrengthWifi) {
        this.signalStrengthWifi = signalStrengthWifi;
    }
}
