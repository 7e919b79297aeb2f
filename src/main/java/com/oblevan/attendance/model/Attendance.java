/*
 * Holds a parent's attendance reply as Gson fills it: a status, then one Data per child, whose
 * attendance array lists AttendanceData entries that each carry a date and a status text. Fields
 * with no matching key in the reply stay null, so data and attendance must be checked before
 * looping.
 */
package com.oblevan.attendance.model;

/**
 * Gson model of a parent's attendance reply: per child, its attendance records in the range.
 */
public class Attendance {
    private String status;
    private Data[] data;

    public String getStatus() {
        return status;
    }

    public Data[] getData() {
        return data;
    }

    public static class Data {
        private String name;
        private AttendanceData[] attendance;

        public String getName() {
            return name;
        }

        public AttendanceData[] getAttendance() {
            return attendance;
        }

        /**
         * date: the day, epoch milliseconds. status: the text shown for that day.
         */
        public static class AttendanceData {
            private String date;
            private String status;

            public String getDate() {
                return date;
            }

            public String getStatus() {
                return status;
            }
        }
    }
}
