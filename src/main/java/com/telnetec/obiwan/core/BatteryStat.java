package com.telnetec.obiwan.core;

/**
 * Battery stat of the device sent to the server
 * 
 */
public class BatteryStat extends TelneTecStat {
    /**
     * Static, so one value is shared by every instance; nothing in this class updates it.
     */
    public static long lastBatteryHistoryUpdate = 0;

    int battery;

    public BatteryStat() {
        // Passes the stat name; TelneTecStat also stamps the creation time in seconds.
        super("battery");
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }
}
