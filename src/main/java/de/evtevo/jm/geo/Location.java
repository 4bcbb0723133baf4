package de.evtevo.jm.geo;

import java.io.Serializable;

/**
 * Coordinates are in degrees, with latitude positive to the north and longitude positive to the
 * east. sameLocationAs compares only these two values.
 */
public interface Location extends Serializable
  { long serialVersionUID = 1909;
    
    
    /**
     * Latitude.<br>
     * 90°north (North pole) for +90 degrees, 90°south (South pole) for -90 degree.
     *
     * @return  latitude in degree
     */
    public double lat();

    /**
     * Longitude.<br>
     * 180°west if " -180°W ", and +180°east if " +180°E ".
     *
     * @return  longitude in degree
     */
    public double lon();

    /**
     * Compares two locations studiously (latitude and longitude).
     *
     * @param other  gps location to compare
     * @return       true, if latitude and longitude are equal
     */
    public boolean sameLocationAs(final Location other);
  }
