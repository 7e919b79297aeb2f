/*
 * The tracking reply is nested from wrapper to leaf: RouteTrack or RouteTrackAdminResponse holds
 * RouteTrackData, which holds RouteTracking entries, and each entry carries panels plus OnTripData
 * or OffTripData chosen by its status. The two wrappers differ only in whether data is an array or
 * a single object, so each reply must be parsed into its own class, or Gson throws on the shape
 * mismatch. OnTripData reuses Notifications.NotificationsData, and both trip types draw their
 * points as Location arrays. Object and boxed fields come back null when a key is missing, and
 * only the primitives fall back to defaults.
 */
package com.oblevan.attendance.model;

/**
 * Gson model of the live tracking replies. The parent reply (user/track/new) is RouteTrack itself,
 * with one data entry per requested user; the admin reply is RouteTrackAdminResponse, with a
 * single data entry. Only the first route tracking of an entry is read.
 */
public class RouteTrack {
    private String status;
    private String message;
    private RouteTrackData[] data;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public RouteTrackData[] getData() {
        return data;
    }

    /**
     * It has the same status and message as RouteTrack, but data is one RouteTrackData, so its
     * routeTrackings are reached without choosing an array entry first.
     */
    public static class RouteTrackAdminResponse {
        private String status;
        private String message;
        private RouteTrackData data;

        public String getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public RouteTrackData getData() {
            return data;
        }
    }

    /**
     * Only routeTrackings[0] is read, so a null or empty array has to be checked before indexing,
     * or the read throws.
     */
    public static class RouteTrackData {
        private String userid;
        private RouteTracking[] routeTrackings;

        public String getUserid() {
            return userid;
        }

        public RouteTracking[] getRouteTrackings() {
            return routeTrackings;
        }
    }

    /**
     * status: "1" on trip (onTripData is filled), "2" off trip (offTripData is filled).
     * lastContactTime and the times below are epoch milliseconds.
     */
    public static class RouteTracking {
        private String clientId;
        private String status;
        /**
         * This is a boxed Long, so it is null when the reply omits it, and unboxing it into a long
         * then throws.
         */
        private Long returnBackKey;
        /**
         * It is a string here, while Vehicle.VehicleData keeps a boolean with the same name, so
         * the two replies are read differently.
         */
        private String doRefresh;
        /**
         * These are primitive flags: a missing key reads as false, so an absent flag and an
         * explicit false look the same.
         */
        private boolean hasOnTrip;
        private boolean offline;
        /**
         * A boxed Long of epoch milliseconds that is null when absent, unlike the string times in
         * Eta.
         */
        private Long lastContactTime;
        private String userMessage;
        private String etaMessage;
        private String vehicleStatusMsg;
        private String nextTripMessage;
        /**
         * A boxed Integer that is null when the reply has no count, unlike the int in
         * Vehicle.VehicleData, which reads 0.
         */
        private Integer badgeCount;
        private Panel bannerPanel;
        private Panel etaPanel;
        /**
         * Which of the two is set follows status, so code that reads one checks it for null
         * instead of assuming both are present.
         */
        private OnTripData onTripData;
        private OffTripData offTripData;

        public String getClientId() {
            return clientId;
        }

        public String getStatus() {
            return status;
        }

        public Long getReturnBackKey() {
            return returnBackKey;
        }

        public String getDoRefresh() {
            return doRefresh;
        }

        public boolean getHasOnTrip() {
            return hasOnTrip;
        }

        public boolean getOffline() {
            return offline;
        }

        public Long getLastContactTime() {
            return lastContactTime;
        }

        public String getUserMessage() {
            return userMessage;
        }

        public String getEtaMessage() {
            return etaMessage;
        }

        public String getVehicleStatusMsg() {
            return vehicleStatusMsg;
        }

        public String getNextTripMessage() {
            return nextTripMessage;
        }

        public Integer getBadgeCount() {
            return badgeCount;
        }

        public Panel getBannerPanel() {
            return bannerPanel;
        }

        public Panel getEtaPanel() {
            return etaPanel;
        }

        public OnTripData getOnTripData() {
            return onTripData;
        }

        public OffTripData getOffTripData() {
            return offTripData;
        }
    }

    /**
     * Text shown when the notifications or ETA panel has nothing to list.
     */
    public static class Panel {
        private String message;

        public String getMessage() {
            return message;
        }
    }

    /**
     * type 1 runs from parking to the institution, any other value the other way.
     */
    public static class OnTripData {
        /**
         * This is a primitive, so a reply without type reads 0 and falls under the non-1
         * direction.
         */
        private int type;
        private String clearRouteData;
        private String refRouteId;
        private String startTime;
        private Eta[] eta;
        private Notifications.NotificationsData[] notifications;
        private Location[] locations;
        private BoardingPoint boardingPoint;

        public int getType() {
            return type;
        }

        public String getClearRouteData() {
            return clearRouteData;
        }

        public String getRefRouteId() {
            return refRouteId;
        }

        public String getStartTime() {
            return startTime;
        }

        public Eta[] getEta() {
            return eta;
        }

        public Notifications.NotificationsData[] getNotifications() {
            return notifications;
        }

        public Location[] getLocations() {
            return locations;
        }

        public BoardingPoint getBoardingPoint() {
            return boardingPoint;
        }
    }

    public static class OffTripData {
        private String clearRouteData;
        private Location[] locations;

        public String getClearRouteData() {
            return clearRouteData;
        }

        public Location[] getLocations() {
            return locations;
        }
    }

    /**
     * The child's boarding point on the running trip; loc is null when none is set.
     */
    public static class BoardingPoint {
        private Location loc;

        public Location getLoc() {
            return loc;
        }
    }

    /**
     * covered: percentage of the way done, as a number in a string. time: expected arrival, epoch
     * milliseconds in a string.
     */
    public static class Eta {
        /**
         * Both values must be parsed before any arithmetic: a covered value of "42.5" means 42.5
         * percent, and time needs a long because epoch milliseconds overflow an int.
         */
        private String covered;
        private String time;

        public String getCovered() {
            return covered;
        }

        public String getTime() {
            return time;
        }
    }

    /**
     * Element type of an admin map list that is never filled.
     */
    public static class OffRouteTracking {
    }
}
