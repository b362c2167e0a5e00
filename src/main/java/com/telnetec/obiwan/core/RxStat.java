/*
 * Receive-side timing record: each no-argument setter stamps its field with the current time in
 * seconds, alongside a muted flag and an underrun list.
 */
package com.telnetec.obiwan.core;

import com.telnetec.obiwan.core.util.TimeUtils;

public class RxStat extends PttStat {
    /**
     * Public and not final, so reassigning it changes the name given to every RxStat built
     * afterwards.
     */
    public static String statName = "rx";
    private Double startRequest;
    private Double startResponse;
    private Double endPlayback;
    private Double ptt;
    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    private UnderRun[] underruns = new UnderRun[0];
    private Boolean muted;

    public void setPtt() {
        this.ptt = TimeUtils.getCurrentTimeInSeconds();
    }

    public void setStartRequest() {
        this.startRequest = TimeUtils.getCurrentTimeInSeconds();
    }

    public void setStartResponse() {
        this.startResponse = TimeUtils.getCurrentTimeInSeconds();
    }

    public void setEndPlayback() {
        this.endPlayback = TimeUtils.getCurrentTimeInSeconds();
    }

    public RxStat() {
        super(statName);
    }

    public void setMuted(Boolean muted) {
        this.muted = muted;
    }
}
