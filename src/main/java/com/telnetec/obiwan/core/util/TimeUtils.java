package com.telnetec.obiwan.core.util;

public class TimeUtils {

    /**
     * Get the time of now in second (UTC).
     * @return The time of now.
     */
    public static double getCurrentTimeInSeconds() {
        long currentTime = System.currentTimeMillis();
        // Divide by 1000.0, not 1000, so milliseconds survive: 1500 ms gives 1.5.
        return currentTime / 1000.0;
    }
}
