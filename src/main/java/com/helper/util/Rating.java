/*
 * Rating choices for the judge request, each carrying the integer sent as point.
 */
package com.helper.util;

public enum Rating {
    Satisfaction(1), Dissatisfied(-1);

    private final int value;

    private Rating(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
