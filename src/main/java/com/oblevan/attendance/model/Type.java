/*
 * getValue() runs from 1 to 5 in declaration order, one more than ordinal(), so the stored
 * integers and ordinal() must not be mixed up.
 */
package com.oblevan.attendance.model;

/**
 * Kind of a stored or drawn track point. value is what the database's type column holds:
 * ON_TRIP 1 and OFF_TRIP 2, as the trip status codes.
 */
public enum Type {
    ON_TRIP(1),
    OFF_TRIP(2),
    REFERENCE(3),
    HISTORY(4),
    USER_BOARD(5);

    private int value;

    Type(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
