/*
 * Gson reads the admin list into a status, a code, a message and a VehicleData array with one
 * entry per vehicle, holding its status code, last Location, distance, flags and driver number.
 * OnTripData here is smaller than RouteTrack.OnTripData, because it holds a single RouteTrack.Eta
 * and not an array. Missing keys behave differently by field type: the string flags stay null,
 * while badgeCount reads 0 and doRefresh reads false.
 */
package com.oblevan.attendance.model;

/**
 * Gson model of the admin vehicle list of one school.
 */
public class Vehicle {
    private String status;
    private String code;
    private String message;
    private VehicleData[] data;

    public String getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public VehicleData[] getData() {
        return data;
    }

    /**
     * status: "1" on trip, "2" off trip, "3" yet to start, "4" completed. offline and stationary
     * count only when "true".
     */
    public static class VehicleData {
        private String clientId;
        private String name;
        private String status;
        private Location location;
        private String distance;
        private String offline;
        private String stationary;
        private OnTripData onTripData;
        private String driverNumber;
        private int badgeCount;
        private boolean doRefresh;

        public String getClientId() {
            return clientId;
        }

        public String getName() {
            return name;
        }

        public String getStatus() {
            return status;
        }

        public Location getLocation() {
            return location;
        }

        public String getDistance() {
            return distance;
        }

        public String getOffline() {
            return offline;
        }

        public String getStationary() {
            return stationary;
        }

        public OnTripData getOnTripData() {
            return onTripData;
        }

        public String getDriverNumber() {
            return driverNumber;
        }

        public int getBadgeCount() {
            return badgeCount;
        }

        /**
         * The getter is named isDoRefresh, so Kotlin sees the property as isDoRefresh, unlike the
         * getX booleans in RouteTrack.
         */
        public boolean isDoRefresh() {
            return doRefresh;
        }
    }

    public static class OnTripData {
        private RouteTrack.Eta eta;

        public RouteTrack.Eta getEta() {
            return eta;
        }
    }
}
