package de.evtevo.jm.geo.map;

/**
 * Common types of maps, some of them may or may not be supported by specific map providers.
 */
public enum MapType {
    
    /**
     * Minimalistic map.
     */
    COMMON,

    /**
     * Pedestrian map.
     */
    PEDESTRIAN,

    /**
     * Bicycle map.
     */
    BICYCLE,

    /**
     * Road map.
     */
    ROAD,

    /**
     * Public transportation map.
     */
    PUBLIC_TRANSPORT,

    /**
     * Topographical map.
     */
    TOPOGRAPHY,

    /**
     * Satellite map.
     */
    SATELLITE,

    /**
     * Map with satellite and road information.
     */
    SATELLITE_PLUS,
}
