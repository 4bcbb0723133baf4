/*
 * Rounds a Google Maps LatLng by passing each coordinate to the shared library's roundDegree. The
 * input object is returned unchanged when rounding alters neither value.
 */
package de.evtevo.pia.geo.map.gm;

import com.google.android.gms.maps.model.LatLng;

/**
 * Collection of some useful stuff
 */
public class Calculations {
    
    private static final Class<Calculations> CL = Calculations.class; 
    private static final String TAG = CL.getSimpleName();

    
    
    /**
     * Private so the class cannot be instantiated; it holds only static helpers.
     */
    private Calculations() {
        // intentionally empty
    }
    
    
    
    /**
     * @param position in degrees
     * @return equivalent, but rounded position
     */
    public static LatLng roundDegrees(LatLng position) {
        // Position must be non-null; reading its fields on null throws NullPointerException.
        final double lat = de.evtevo.jm.geo.Calculations.roundDegree(
                                                        position.latitude);
        final double lng = de.evtevo.jm.geo.Calculations.roundDegree(
                                                        position.longitude);
        LatLng result;
        // Returning the same instance when both rounded values equal the originals lets callers
        // detect "no change" by identity.
        if (lat != position.latitude || lng != position.longitude)
            result = new LatLng(lat, lng);
        else
            result = position;
        return result;
    }
    

}
