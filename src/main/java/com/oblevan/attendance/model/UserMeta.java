/*
 * The profile reply nests as Data, then one UserMetaDetails per child or school. Each entry
 * bundles a UserProfile, SchoolDetails, a TrackerDetails array and boarding points as Locations,
 * and Data also carries a token beside the entries. Only UserProfile has setters, for name and
 * classStd, so those are the only parsed values that can be replaced later, and everything else
 * stays as Gson set it. Fields missing from the reply stay null, and that includes the boxed
 * Boolean switches.
 */
package com.oblevan.attendance.model;

/**
 * Gson model of the user/profile reply: the signed-in user's children (parent) or schools (admin),
 * each with its profile, school settings, tracked routes and saved boarding points.
 */
public class UserMeta {
    private String status;
    private String message;
    private Data data;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private UserMetaDetails[] userMetaDetails;
        /**
         * The token is held once per reply, beside the entries array and not inside each entry.
         */
        private String token;

        public UserMetaDetails[] getUserMetaDetails() {
            return userMetaDetails;
        }

        public String getToken() {
            return token;
        }
    }

    public static class UserMetaDetails {
        private UserProfile userProfile;
        private SchoolDetails schoolDetails;
        private TrackerDetails[] trackerDetails;
        /**
         * Saved boarding points reuse Location, the same type the tracking and history replies use
         * for their points.
         */
        private Location[] boardingPoints;

        public UserProfile getUserProfile() {
            return userProfile;
        }

        public SchoolDetails getSchoolDetails() {
            return schoolDetails;
        }

        public TrackerDetails[] getTrackerDetails() {
            return trackerDetails;
        }

        public Location[] getBoardingPoints() {
            return boardingPoints;
        }
    }

    public static class UserProfile {
        private String userid;
        private String name;
        private String parentName;
        private String classStd;
        private String phone;
        private String email;
        private String address;
        private String cityName;
        private String zipCode;
        /**
         * callingCode and countryCode are strings here, while CountryCode keeps the dialling code
         * as an int, so going between them needs a parse or a toString.
         */
        private String callingCode;
        private String countryCode;
        private String type;

        public String getUserid() {
            return userid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getParentName() {
            return parentName;
        }

        public String getClassStd() {
            return classStd;
        }

        public void setClassStd(String classStd) {
            this.classStd = classStd;
        }

        public String getPhone() {
            return phone;
        }

        public String getEmail() {
            return email;
        }

        public String getAddress() {
            return address;
        }

        public String getCityName() {
            return cityName;
        }

        public String getZipCode() {
            return zipCode;
        }

        public String getCallingCode() {
            return callingCode;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * The school's switches. The string flags count as set only when they equal "true".
     */
    public static class SchoolDetails {
        private String name;
        /**
         * These are strings and not Booleans, so being non-null is not enough: an absent key
         * leaves null, and null counts as unset just like any other text.
         */
        private String showOffTrip;
        private String show24x7;
        private String showRefRoute;
        private String showTravelHistory;
        /**
         * These are boxed Booleans that stay null when the reply omits them. Unboxing a null one,
         * as a plain if on it does, throws, so compare with true instead.
         */
        private Boolean showBP;
        private Boolean showPinBP;
        private Boolean showPlayback;
        private Boolean showCallDriver;

        public String getName() {
            return name;
        }

        public String getShowOffTrip() {
            return showOffTrip;
        }

        public String getShow24x7() {
            return show24x7;
        }

        public String getShowRefRoute() {
            return showRefRoute;
        }

        public String getShowTravelHistory() {
            return showTravelHistory;
        }

        public Boolean getShowBP() {
            return showBP;
        }

        public Boolean getShowPinBP() {
            return showPinBP;
        }

        public Boolean getShowPlayback() {
            return showPlayback;
        }

        public Boolean getShowCallDriver() {
            return showCallDriver;
        }
    }

    /**
     * One route (vehicle) the child can be tracked on.
     */
    public static class TrackerDetails {
        private String clientId;
        private String name;

        public String getClientId() {
            return clientId;
        }

        public String getName() {
            return name;
        }
    }
}
