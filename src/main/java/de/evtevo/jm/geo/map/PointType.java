package de.evtevo.jm.geo.map;

/**
 * Types of a displayed locations.
 */
public enum PointType {
    
    /**
     * Undefined point type.
     */
    UNDEFINED,
    
    /**
     * Common point type.
     */
    COMMON,
    
    /**
     * Points of interest.
     */
    POI,

    /**
     * Points as part of a line.
     */
    LINEPOINT,
    
    /**
     * Custom point type.
     */
    CUSTOM,
    
    /**
     * Point which represents a current feature.
     */
    CURRENT,
    
}
