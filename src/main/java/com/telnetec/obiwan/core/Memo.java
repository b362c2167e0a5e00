package com.telnetec.obiwan.core;

/**
 * An entity class for memo used by the network client <br>
 * <br>
 * The main constant for a memo are
 * <p>
 * {@link #id} represents the unique identifier of the memo
 * <p>
 * {@link #type} represents the type of the memo (e.g., group messages)
 * <p>
 * {@link #payload} represents the payload of the memo
 * <p>
 * {@link #ts} represents the timestamp of the memo
 * 
 * 
 */
public class Memo implements Comparable {

    private String id;
    private String type;
    private Payload payload;
    private Double ts;

    // No-args constructor
    public Memo() {
    }

    /**
     * Return the memo id
     * 
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * Return the memo payload
     * 
     * @return the payload
     */
    public Payload getPayload() {
        return payload;
    }

    /**
     * Return the timestamp details for the memo
     * 
     * @return the ts (timestamp)
     */
    public Double getTs() {
        return ts;
    }

    /**
     * Return the type of the memo
     * 
     * @return the type (e.g., group messages)
     */
    public String getType() {
        return type;
    }

    /*
     * Sorts the memos from older to latest
     */
    @Override
    public int compareTo(Object anotherInstance) {
        // A non-Memo argument throws ClassCastException, and a null ts on either side throws
        // NullPointerException.
        Memo anotherObj = (Memo)anotherInstance;
        // Clamps Double.compareTo to -1, 0 or 1, so smaller timestamps sort first; NaN sorts after
        // every number.
        int result = ts.compareTo(anotherObj.getTs()) < 0 ? -1 : ts.compareTo(anotherObj.getTs()) == 0 ? 0 : 1;
        return result;
    }

}
