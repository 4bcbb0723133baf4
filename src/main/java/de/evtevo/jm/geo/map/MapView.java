package de.evtevo.jm.geo.map;

import de.evtevo.jm.g2d.PointManager;
import de.evtevo.jm.geo.Location;
import de.evtevo.jm.geo.LocationPath;

import java.util.Set;

/**
 * Defines methods used in order to display markers and paths on a 2D graphical
 * representation of geo coordinates. Views can also be used as handles to perform simple
 * operations not related to {@link Location}s, such as {@link #zoom(double)}.
 * 
 * @param <LOC> The type of the features associated with locations which can be added with
 *            {@link #addLocation(Location)} and is returned by e.g. {@link #locationFeature(int)}.
 * @param <LINE> The type of the path feature.
 *            
 * @see MapViewManager
 * @see MapProvider            
 */
public interface MapView<LOC extends Location,LINE extends LocationPath> {
    
    /**
     * Returned by location id methods to indicate that no location was found.
     */
    int NULL_MARKER = Integer.MIN_VALUE;

    /**
     * Centers the map on specific location and zoom value.
     * 
     * @param loc null marker or a valid location id
     * @param zoom
     * @return the resulting zoom level
     */
    default double center(int loc, double zoom) {
        // With NULL_MARKER only the zoom changes; the current center is kept.
        if (loc == NULL_MARKER) {
            return zoom(zoom);
        }
        LOC feature = locationFeature(loc);        
        if (feature != null) {
			return center(feature.lat(), feature.lon(), zoom);
        } else {
        	// Without a feature the coordinates come from the basic values: index 0 is latitude,
        	// index 1 longitude.
        	double[] xy = new double[2];
        	locationBasicValues(loc, xy);
        	return center(xy[0], xy[1], zoom);
        }
    }
    
    /**
     * Zooms in.
     * 
     * @param amount &lt;= 0 will cause this method to only return the current zoom level
     * @return the resulting zoom level
     */
    default double zoomIn(double amount) {
        double current = currentZoom();
        // A non-positive amount returns the current level without calling zoom. No upper bound is
        // applied here.
        return amount <= 0 ? current : zoom(current + amount);
    }
    
    /**
     * Zooms out, not below zoom level 0.
     * 
     * @param amount &lt;= 0 will cause this method to only return the current zoom level
     * @return the resulting zoom level
     */
    default double zoomOut(double amount) {
        double current = currentZoom();
        // The result is clamped at 0: current 3 and amount 5 give zoom(0).
        return amount <= 0 ? current : zoom(Math.max(0, current - amount));
    }
    
    /**
     * @param manager the manager this view belongs to
     */
    void initialize(MapViewManager<LOC,LINE>  manager);
    
    /**
     * @param listener
     * @see MapViewListener
     */
    void setMapViewListener(MapViewListener<? super LOC, ? super LINE> listener);
    
    void release();
    
    void clear();
    
    /**
     * removed tells the view whether the location is gone or only changed.
     */
    void synchronizeLocation(int loc, boolean removed);
    
    void synchronizeLine(int line, boolean removed, boolean withLocsRemoved);
    
    /**
     * @param lat
     * @param lon
     * @return id of an existing object
     */
    int findLocation(double lat, double lon);

    int addLocation(double lat, double lon);
    
    int addLocation(double lat, double lon, double radius);
 
    int addLocation(double lat, double lon, PointType type);
    
    int addLocation(double lat, double lon, PointType type, double radius);
    
    /**
     * @param locFeature 
     * @return the assigned location id 
     */
    @SuppressWarnings("unchecked")
    int addLocation(LOC locFeature);
	
	/**
	 * @param locFeature
	 * @param radius
	 * @return the assigned location id
	 */
    int addLocation(LOC locFeature, double radius);
	
	/**
	 * @param locFeature
	 * @param type
	 * @return the assigned location id
	 */
    int addLocation(LOC locFeature, PointType type);
	
	/**
	 * @param locFeature
	 * @param type
	 * @param radius
	 * @return the assigned location id 
	 */
    int addLocation(LOC locFeature, PointType type, double radius);
    
    /**
     * values must have room for at least two entries; center(int, double) reads latitude from
     * index 0 and longitude from index 1.
     */
    void locationBasicValues(int loc, double[] values);
    
    PointType locationType(int loc);
    
    PointType setLocationType(int loc, PointType pointType);

    double locationRadius(int loc);

    double setLocationRadius(int loc, double radius);
    
    /**
     * @param loc
     * @return the current location feature
     */
    @SuppressWarnings("unchecked")
    LOC locationFeature(int loc);
    
    /**
     * @param feature
     * @return the previous location feature
     */
    @SuppressWarnings("unchecked")
    LOC setLocationFeature(LOC feature);
    
    void removeLocationFeature(int loc);
    
    PointManager.RemoveResult removeLocation(int loc);

    Set<MapType> supportedTypes();
    
    /**
     * @param type the map type to display
     */
    void setType(MapType type);
    
    /**
     * @return The current map type of this view
     */
    MapType type();
    
    /**
     * Centers the map on specific location and zoom value.
     * 
     * @param lat
     * @param lon
     * @param zoom
     * @return the resulting zoom level
     */
    double center(double lat, double lon, double zoom);
    
    /**
     * @param zoom
     * @return the resulting zoom level
     */
    double zoom(double zoom);
    
    /**
     * @return the current Zoom
     */
    double currentZoom();
    
    double[] currentBounds(double[] bounds);

}
