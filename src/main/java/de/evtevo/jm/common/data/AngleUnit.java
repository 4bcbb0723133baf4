package de.evtevo.jm.common.data;

/**
 * A unit of angles.
 */
public interface AngleUnit {

    /**
     * @return the value of a full circle in this unit, e.g. 360 for degrees
     */
    double fullCircleValue();
}
