/*
 * Gson reads the status, the message and the points straight into a Location array, and data stays
 * null when the reply has none.
 */
package com.oblevan.attendance.model;

/**
 * Gson model of a vehicle's history reply: its points in the asked time window.
 */
public class History {
    private String status;
    private String message;
    private Location[] data;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Location[] getData() {
        return data;
    }
}
