/*
 * Gson reads a status and one RouteRefData holding two Location arrays: refRouteDetails for the
 * planned route's points and userBoardings for the stops. Either array is null when its key is
 * missing.
 */
package com.oblevan.attendance.model;

/**
 * Gson model of the route/reference reply: the planned route of a trip and its stops.
 */
public class RouteRef {
    private String status;
    private RouteRefData data;

    public String getStatus() {
        return status;
    }

    public RouteRefData getData() {
        return data;
    }

    public static class RouteRefData {
        private Location[] refRouteDetails;
        private Location[] userBoardings;

        public Location[] getRefRouteDetails() {
            return refRouteDetails;
        }

        public Location[] getUserBoardings() {
            return userBoardings;
        }
    }
}
