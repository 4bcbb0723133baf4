package de.evtevo.jm.common.data;

/**
 * A unit of measure, usually implemented by an enum.
 */
public interface Unit {

    /**
     * @return the unit's name, e.g. "Kilometer"
     */
    String unitName();

    /**
     * @return the unit's symbol, e.g. "km"
     */
    String symbol();
}
