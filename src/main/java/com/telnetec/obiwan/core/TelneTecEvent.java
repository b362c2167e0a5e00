/*
 * Holds one event's data: sender and user, group and stream identifiers, a timestamp, presence,
 * location, push-to-talk details, media locations and nested events. Most getters return fields
 * unchanged. getId and getStreamKeyData derive their values instead, one falling back to the user
 * id and the other decoding the hex stream key into bytes.
 */
package com.telnetec.obiwan.core;

import com.telnetec.obiwan.core.util.HexUtils;

public class TelneTecEvent {

    private String sender, stream_key, user_id, id, event_type;
    private Double ts;
    private String presence, verbosity;
    private Location location;

    private String ptt_id;
    private Double ptt_seqnum;

    private String group_id;

    private String mediabase, media, mediabase_secure;

    private GroupUserStatus[] groups;

    private String chron_id;
    private String changed_field;
    /**
     * Events can nest, because payload holds further events of this same type.
     */
    private TelneTecEvent[] payload;

    public void setStreamKey(String streamKey) {
        this.stream_key = streamKey;
    }

    public String toString() {
        // hashCode is not overridden, so the hex value is the identity hash. A null ts is
        // formatted as "null" rather than throwing an exception.
        return "TelneTecEvent@" + String.format("%x", hashCode()) + "[ts=" + String.format("%.3f", this.ts) + " pttid=" + this.ptt_id + " media="
                + this.media + "]";
    }

    public byte[] getStreamKeyData() {
        // With no stream key, the one-byte array {0x01} is returned in place of a decoded key.
        // Otherwise HexUtils decodes the hex string into bytes.
        return (this.stream_key != null) ? HexUtils.hexStringToByteArray(this.stream_key) : new byte[] { 0x01 };
    }

    public String getId() {
        // Falls back to user_id when id is null, so an event that carries only a user id still
        // reports one.
        return (id == null) ? user_id : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPresence() {
        return presence;
    }

    public Location getLocation() {
        return location;
    }

    public String getEventType() {
        return event_type;
    }

    public String getPtt_id() {
        return ptt_id;
    }

    public String getMediabase() {
        return mediabase;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getMediabaseSecure() {
        return mediabase_secure;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setTs(Double ts) {
        this.ts = ts;
    }

    public GroupUserStatus[] getGroups() {
        return groups;
    }
    
    public String getChronId(){
        return chron_id;
    }
    
    public String getVerbosity(){
        return verbosity;
    }
    
    public TelneTecEvent[] getPayload(){
        return payload;
    }
    
    public Double getPttSeqnum(){
        return ptt_seqnum;
    }
    
    public String getGroupId(){
        return group_id;
    }
    
    public String getUserId(){
        return user_id;
    }
    
	public String getChangedField() {
		return changed_field;
	}
}
