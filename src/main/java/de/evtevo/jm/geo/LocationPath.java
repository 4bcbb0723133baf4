package de.evtevo.jm.geo;

import java.util.Arrays;

/**
 * Coordinates come in latitude and longitude pairs. samePathAs compares whole arrays in order, so
 * a reversed path is not the same path.
 */
public interface LocationPath extends LocationInfo
  { long serialVersionUID = 1909;
    
    
    /**
     * returns other Location.
     *
     * @return  other Location of path
     */
    public Location target();

    /**
     * returns length of path in meters.
     *
     * @return  length of path in meters
     */
    public double length();

    /**
     * returns path coordinates (latitude and longitude in degree) in double array.
     *
     * @return  path coordinates (latitude and longitude in degree) in double array
     */
    public double[] coordinates();

    /**
     * returns area covered by path coordinates.
     *
     * @return  area covered by path coordinates
     */
    public Area coveredArea();

    /**
     * checks if two paths leads to the same other point
     *
     * @param other  other spot to compare
     * @return       true, if both targets have the same location
     */
    public default boolean sameTargetAs(final LocationPath other)
      { final Location myTarget = this.target();
        // Returns false when this target is null. A null other throws NullPointerException.
        return myTarget != null && myTarget.sameLocationAs(other.target());
      }

    /**
     * checks if two paths are (value) equal
     * 
     * @param other  LocationPath
     * @return       true, if all path coordinates are equal to those of other path
     */
    public default boolean samePathAs(final LocationPath other)
      { return other != null && Arrays.equals(coordinates(), other.coordinates());
      }
  }
