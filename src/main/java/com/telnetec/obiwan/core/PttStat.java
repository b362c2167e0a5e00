/*
 * Adds connection, carrier, radio, device, group, stream and byte-count fields to the base stat,
 * each set through its own setter. Only the stream end is stamped with the current time instead of
 * taken as an argument.
 */
package com.telnetec.obiwan.core;

import com.telnetec.obiwan.core.util.TimeUtils;

/**
 * Extra connection and stream details shared by the rx and tx stats. The name passed in goes to
 * TelneTecStat.
 */
public class PttStat extends TelneTecStat {
    private String connection;
    private String carrier;
    private String radioType;
    private AndroidStat androidStat;
    private String groupID;
    private String streamUrl;
    /**
     * Boxed fields stay null until their setter runs, so an unset value stays distinct from zero.
     */
    private Long   bytes;
    private Double endStream;

    public PttStat(String statName) {
        super(statName);
    }

    /**
     * Records the time of this call in seconds, so call it at the moment the stream ends.
     */
    public void setEndStream() {
        this.endStream = TimeUtils.getCurrentTimeInSeconds();
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public void setBytes(Long bytes) {
        this.bytes = bytes;
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setRadioType(String radioType) {
        this.radioType = radioType;
    }

    public void setAndroidStat(AndroidStat androidStat) {
        this.androidStat = androidStat;
    }
}
