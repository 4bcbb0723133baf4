/*
 * Supplies a map view for a provider and map type, and defaults the type to null when only the
 * provider is given.
 */
package de.evtevo.jm.geo.map;

import de.evtevo.jm.geo.Location;
import de.evtevo.jm.geo.LocationPath;

public interface MapViewProvider<V extends MapView<LOC,LINE>, LOC extends Location, LINE extends LocationPath> {

    V viewFor(MapProvider mapProvider, MapType mapType);
    
    public default V viewFor(MapProvider mapProvider) {
    	return viewFor(mapProvider, null);
    }
	
}
