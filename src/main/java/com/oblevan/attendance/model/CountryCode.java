/*
 * getValue() returns the dialling code as a bare int with no plus sign, for example 974 for QA.
 */
package com.oblevan.attendance.model;

/**
 * Supported countries, by ISO code, with their dialling codes.
 */
public enum CountryCode {
    IN(91),
    QA(974),
    MY(60),
    SG(65),
    US(1),
    DE(49),
    PH(63);

    private final int value;

    CountryCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
