/*
 * Creates the Android map fragment for a requested map provider and map type. viewFor first checks
 * the provider and type against the provider's own supported types and throws on a bad request. It
 * then builds a fragment only for GM, and only when the fragment also accepts the type. Every
 * other provider is logged and yields null, so callers must handle a null result. The default
 * branch logs at wtf level only when the provider appears in SUPPORTED_PROVIDERS.
 */
package de.evtevo.pia.geo.map;

import android.util.Log;

import de.evtevo.jm.geo.LocationInfo;
import de.evtevo.jm.geo.LocationPath;
import de.evtevo.jm.geo.map.MapProvider;
import de.evtevo.jm.geo.map.MapType;
import de.evtevo.jm.geo.map.MapViewProvider;
import de.evtevo.pia.geo.map.gm.GoogleMapViewFragment;

import java.util.EnumSet;
import java.util.Set;

/**
 * Android tailored provider of {@link MapViewFragment}s
 */
public class AndroidMapViewProvider 
       implements MapViewProvider<
                        MapViewFragment<LocationInfo, ?, ?, ?, ?, LocationPath>
                                , LocationInfo, LocationPath> {
    
    private static final Class<AndroidMapViewProvider> CL = 
                                            AndroidMapViewProvider.class; 
    private static final String TAG = CL.getSimpleName();

    
    /**
     * Listing a provider here changes only the logging in viewFor's default branch. A listed
     * provider without its own switch case, such as OSM, reaches that branch and is reported with
     * Log.wtf.
     */
    private static EnumSet<MapProvider> SUPPORTED_PROVIDERS = EnumSet.of(
                                            MapProvider.GM, MapProvider.OSM); 

     

    public AndroidMapViewProvider() {
    }
    
    
    
    @Override
    public MapViewFragment<LocationInfo, ?, ?, ?, ?, LocationPath> viewFor(
                                                    MapProvider mapProvider, 
                                                    MapType type) {
        if (mapProvider == null)
            throw new NullPointerException("provider");
        // A missing type means COMMON, which must still be in the provider's supported set to pass
        // the next check.
        if (type == null)
            type = MapType.COMMON;
        final Set<MapType> supportedMapTypes = mapProvider.supportedTypes();
        // Checked against the provider's set here; the GM branch checks the type again against the
        // fragment's own set.
        if (!supportedMapTypes.contains(type)) {
            final String exTx = type + " is none of " + mapProvider 
                                                + " supported types: " 
                                                + supportedMapTypes;
            throw new IllegalArgumentException(exTx);
        }
        MapViewFragment<LocationInfo, ?, ?, ?, ?, LocationPath> result;
        switch (mapProvider) {
            case GM: 
                final GoogleMapViewFragment googleMF = new GoogleMapViewFragment();
                if (type != null) {
                    // When the fragment rejects the type, a null result is returned and logged
                    // rather than thrown; the break skips result = googleMF.
                    if (googleMF.supportedTypes().contains(type))
                        googleMF.setType(type);
                    else {
                        Log.i(TAG, "(viewFor)   ... Map provider " + mapProvider 
                                + " not supports requested map type " + type);
                        result = null;
                        break;
                    }
                }
                result = googleMF;
                break;
            default: 
                    String excTx = "Map provider " + mapProvider 
                                        + " currently not (yet) supported"; 
                    Log.i(TAG, "(viewFor)   ... " + excTx);
                    // Example: a request for OSM with a type OSM supports passes the first check,
                    // lands here, and is logged with ", but within" appended.
                    if (SUPPORTED_PROVIDERS.contains(mapProvider)) {
                        excTx += ", but within " + SUPPORTED_PROVIDERS;
                        Log.wtf(TAG, excTx);                        
                    }
                    result = null;
        }
        return result;
    }

    
}
