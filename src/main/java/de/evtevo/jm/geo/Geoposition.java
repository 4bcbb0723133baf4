package de.evtevo.jm.geo;

public interface Geoposition extends Location
  { long serialVersionUID = 1909;
    
    /**
     * UNKNOWN_ALTITUDE must be minimum int.
     */
    public static final int UNKNOWN_ALTITUDE = Integer.MIN_VALUE;
    
    
    /**
     * Integer.MIN_VALUE converts to double exactly, so comparing with UNKNOWN_ALTITUDE using ==
     * works.
     */
    public double altitude();  // altitude, else UNKNOWN_ALTITUDE
  }
