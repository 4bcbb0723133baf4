/*
 * Binds the generic location-info map view manager to Android map fragments by fixing its view
 * type to MapViewFragment over the chosen location and path types. All behaviour comes from the
 * superclass, and the constructor only hands both class tokens up to it.
 */
package de.evtevo.pia.geo.map;

import de.evtevo.jm.geo.LocationInfo;
import de.evtevo.jm.geo.LocationPath;
import de.evtevo.jm.geo.map.LocationInfoMapViewManager;

/**
 * Android tailored manager of {@link MapViewFragment}s
 */
public class AndroidMapViewManager<LOC extends LocationInfo, LINE extends LocationPath> 
       extends LocationInfoMapViewManager<MapViewFragment<LOC, ?, ?, ?, ?, LINE>, LOC, LINE> {
    
    private static final long serialVersionUID = 1L;

    private static final Class<AndroidMapViewManager> CL = 
                                            AndroidMapViewManager.class; 
    private static final String TAG = CL.getSimpleName();


    
    public AndroidMapViewManager(
                Class<LOC> cl_loc, 
                Class<LINE> cl_line) {
        super(cl_loc, cl_line);
    }
    
    


}
