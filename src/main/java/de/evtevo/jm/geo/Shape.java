/*
 * Declares the measures of a reference body: an axis radius and an equator radius, its covered
 * area and equator length, and distance queries between two Location objects or between two
 * latitude/longitude pairs.
 */
package de.evtevo.jm.geo;

public interface Shape
  { double axisRadius();
    
    double equatorRadius();
    
    /**
     * returns covered area.
     *
     * @return  covered area
     */
    public Area coveredArea();
    
    /**
     * returns Equator length.
     *
     * @return  Equator length
     */
    public double equatorLength();
    
    public double[] distanceAndBearingsOf(final Location l1, final Location l2, final double[] result);

    public double distanceOf(final Location gpsPointFrom, final Location gpsPointTo);
    
    public double distanceOf(final double srcLatitude, final double srcLongitude, final double tgtLatitude, final double tgtLongitude);
  }
