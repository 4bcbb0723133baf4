/*
 * Defines angle units as enum constants; each stores its full-circle value when constructed, and
 * fullCircleValue returns it for AngleUnit.
 */
package de.evtevo.jm.common.data;

public enum CommonAngleUnit implements AngleUnit {
    DEGREE(360.0);

    private final double fullCircleValue;

    private CommonAngleUnit(double fullCircleValue) {
        this.fullCircleValue = fullCircleValue;
    }

    @Override
    public double fullCircleValue() {
        return fullCircleValue;
    }
}
