/*
 * Gson reads a status and an array of GuardiansData, each with a guardian's id and name as
 * strings. data is null when the reply has no data key.
 */
package com.oblevan.attendance.model;

/**
 * Gson model of the user's guardians list.
 */
public class Guardians {
    private String status;
    private GuardiansData[] data;

    public String getStatus() {
        return status;
    }

    public GuardiansData[] getData() {
        return data;
    }

    public static class GuardiansData {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
