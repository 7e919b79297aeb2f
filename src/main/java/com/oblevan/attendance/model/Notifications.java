/*
 * Gson reads a status, a message and an array of NotificationsData, each holding a text, a time
 * string and a read flag. RouteTrack.OnTripData reuses the same element type for its
 * notifications.
 */
package com.oblevan.attendance.model;

/**
 * Gson model of the user's notifications; the same entries come with a running trip.
 */
public class Notifications {
    private String status;
    private String message;
    private NotificationsData[] data;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public NotificationsData[] getData() {
        return data;
    }

    /**
     * time: epoch milliseconds in a string.
     */
    public static class NotificationsData {
        private String msg;
        private String time;
        /**
         * This is a primitive, so a reply without a read key leaves it false and not null.
         */
        private boolean read;

        public String getMsg() {
            return msg;
        }

        public String getTime() {
            return time;
        }

        // Named getRead, not isRead, so Kotlin reads it as "read".
        public boolean getRead() {
            return read;
        }
    }
}
