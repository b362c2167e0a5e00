/*
 * Transmit-side timing record built under the name "tx". Each setter takes no argument and stamps
 * one field with the time of the call in seconds, so calling a setter twice keeps only the later
 * time.
 */
package com.telnetec.obiwan.core;

import com.telnetec.obiwan.core.util.TimeUtils;

public class TxStat extends PttStat {
    /**
     * Public and not final, so reassigning it changes the name of every TxStat constructed
     * afterwards.
     */
    public static String statName = "tx";
    /**
     * Each timestamp is boxed and stays null until its setter runs, so a step that was never
     * recorded stays distinct from a zero time.
     */
    private Double buttonPress;
    private Double startPtt;
    private Double transmitPtt;
    private Double startTransport;
    private Double transportReady;
    private Double startRecording;
    private Double buttonRelease;
    private Double endRecording;
    
    public TxStat() {
        super(statName);
    }

    public void setButtonPress() {
        this.buttonPress = TimeUtils.getCurrentTimeInSeconds();
    }

    public void setStartPtt() {
        this.startPtt = TimeUtils.getCurrentTimeInSeconds();
    }

    public void setTransmitPtt() {
        this.transmitPtt = TimeUtils.getCurrentTimeInSeconds();
    }

    public void setStartTransport() {
        this.startTransport = TimeUtils.getCurrentTimeInSeconds();
    }

    public void setTransportReady() {
        this.transportReady = TimeUtils.getCurrentTimeInSeconds();
    }

    public void setStartRecording() {
        this.startRecording = TimeUtils.getCurrentTimeInSeconds();
    }

    public void setButtonRelease() {
        this.buttonRelease = TimeUtils.getCurrentTimeInSeconds();
    }

    public void setEndRecording() {
        this.endRecording = TimeUtils.getCurrentTimeInSeconds();
    }
}
