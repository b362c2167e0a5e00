package com.telnetec.obiwan.core;

/**
 * Entity class for the server API error
 * <p>
 * example error:
 * <pre>
 * { "data" : {
 * 		error: {
 * 			"description" : "",
 * 			"id" : ""
 * 		}
 * }
 * </pre>
 * Generally, you should look at the api response and check if there is a
 * "data"."error" field.
 * 
 */
public class Error {
    /**
     * With no setters, fields that are never filled read 0 and null.
     */
    private int id;
    private String description;

    // No-args constructor
    public Error() {
    }

    public int getId() {
        return this.id;
    }

    public String getDescription() {
        return this.description;
    }

}
