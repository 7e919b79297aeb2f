/*
 * Gson fills a status, a message and one Data object with the contact fields of the reply, and
 * each getter hands its string back unchanged. Any key the reply leaves out stays null, so each
 * value has to be checked before it is shown or passed on.
 */
package com.oblevan.attendance.model;

/**
 * Gson model of the contactus reply.
 */
public class ContactUs {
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
        private String phoneNumber;
        private String email;
        private String website;
        private String description;
        private String address;
        private String whatsApp;

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getEmail() {
            return email;
        }

        public String getWebsite() {
            return website;
        }

        public String getDescription() {
            return description;
        }

        public String getAddress() {
            return address;
        }

        public String getWhatsApp() {
            return whatsApp;
        }
    }
}
