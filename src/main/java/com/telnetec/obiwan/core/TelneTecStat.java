/*
 * Names a stat and stamps it on construction with epoch time in seconds, keeping the milliseconds
 * as a fraction: 1500 ms gives 1.5.
 */
package com.telnetec.obiwan.core;

public class TelneTecStat {
    private String name;
    Double ts;

    public TelneTecStat(String name) {
        this.name = name;
        long millisSinceEpoch = System.currentTimeMillis();
        this.ts = millisSinceEpoch / 1000.0;
    }

    public String getName() {
        return name;
    }
}
