/*
 * Gson reads the JSON held in the remote config value into an array of the nested offers class.
 * Nothing renames the fields, so title, desc, code, terms and image_url must match the JSON keys
 * exactly, or those values stay null.
 */
package com.oblevan.attendance.model;

/**
 * Gson model of the offers list held in the remote config value offers_json.
 */
public class Offers {
    private offers[] offers;

    public offers[] getOffers() {
        return offers;
    }

    public static class offers {
        private String title;
        private String desc;
        private String code;
        private String terms;
        private String image_url;

        public String getTitle() {
            return title;
        }

        public String getDesc() {
            return desc;
        }

        public String getCode() {
            return code;
        }

        public String getTerms() {
            return terms;
        }

        public String getImage_url() {
            return image_url;
        }
    }
}
