/*
 * Carries one class and section's students as Gson reads them: each Data holds both ids, the name,
 * today's status code and autoStatus. The codes are plain strings, so they are compared as text
 * and not as numbers.
 */
package com.oblevan.attendance.model;

/**
 * Gson model of the students of one class and section, with their attendance for today.
 */
public class AttendanceDetails {
    private String status;
    private Data[] data;

    public String getStatus() {
        return status;
    }

    public Data[] getData() {
        return data;
    }

    /**
     * status: "0" not marked, "1" present, "2" absent; the lists set it when staff mark a student.
     * autoStatus "1" puts the student in the pre-marked list. id is the roll number shown.
     */
    public static class Data {
        private String studentId;
        private String id;
        private String name;
        private String status;
        private String autoStatus;

        public String getStudentId() {
            return studentId;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getStatus() {
            return status;
        }

        /**
         * This is the only setter, so status is the one field that changes after parsing, and the
         * parsed array also holds every mark made since.
         */
        public void setStatus(String status) {
            this.status = status;
        }

        public String getAutoStatus() {
            return autoStatus;
        }
    }
}
