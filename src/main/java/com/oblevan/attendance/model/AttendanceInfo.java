/*
 * Gson reads the staff reply into a status and a single Data object, not an array as in the other
 * replies. Its classNames array gives each class a section array with every section and a
 * hasAccess array with the markable ones, and either array stays null when its key is missing.
 */
package com.oblevan.attendance.model;

/**
 * Gson model of the classes a staff member sees, with their sections and the sections the staff
 * member may mark.
 */
public class AttendanceInfo {
    private String status;
    private Data data;

    public String getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private ClassNames[] classNames;

        public ClassNames[] getClassNames() {
            return classNames;
        }
    }

    public static class ClassNames {
        private String className;
        private String[] section;
        private String[] hasAccess;

        public String getClassName() {
            return className;
        }

        public String[] getSection() {
            return section;
        }

        public String[] getHasAccess() {
            return hasAccess;
        }
    }
}
