package de.evtevo.jm.geo.map;

import de.evtevo.jm.g2d.PointManager;
import de.evtevo.jm.geo.Location;
import de.evtevo.jm.geo.LocationPath;

import java.io.Serializable;

/**
 * Defines methods in order to manage locations and lines and the {@link MapView}s (see {@link #add(MapView)})
 * which display them.
 *    
 * @param <LOC> The type of the features associated with locations which can be added with
 *            {@link #addLocation(Location, double)} and are e.g. returned by
 *            {@link #locationFeature(int)}.
 * @param <LINE> The type of the path feature which can be set with {@link #setLineFeature(int, LocationPath)}.
 */
public interface MapViewManager<LOC extends Location,LINE extends LocationPath> extends Serializable {

    /**
     * Returned by location id methods to indicate that no location was found.
     */
    int NULL_MARKER = Integer.MIN_VALUE;
    
    public static enum Visibility {HIDDEN, OUTSIDE, PARTIAL, FULL};
    
    /**
     * @return null or a valid viewer
     */
    MapView<LOC,LINE> activeMapView();
    
    /**
     * @param view
     */
    void activeMapView(MapView<LOC,LINE>  view);
    
    void setMapViewListener(MapViewListener<? super LOC, ? super LINE> listener);
    
    /**
     * Add a {@link MapView} to this manager.
     * @param view
     * @return true for success. 
     */
    boolean add(MapView<LOC,LINE> view);
    
    /**
     * Remove a {@link MapView} from this manager.
     * @param view
     */
    void remove(MapView<LOC,LINE> view);
    
    /**
     * @param view
     * @return true when the view belongs to this manager instance
     */
    boolean contains(MapView<LOC,LINE>  view);
    
    void releaseViews();
    
    /**
     * Releases the views, then removes all lines and locations.
     */
    default void release() {
        // Views are released first. Lines are built from location ids, so they are cleared before
        // the locations.
        releaseViews();
        clearLines();
        clear();
    }
    
    void clear();
    
    void init();
    
    /**
     * Resets the state of this model the same way as {@link #init()}, but with an existing list 
     * of pointIds and the initial locations as latitude/longitude values.  
     */
    void init(int[] pointIds, double[] latitudes, double[] longitudes);

    /**
     * Implementations take a new id here before registering the coordinates with setLocation.
     */
    int nextLocationId();
    
    /**
     * @param lat
     * @param lon
     * @return the assigned location id 
     */
    int addLocation(double lat, double lon);
    
    /**
     * @param latlon coordinates in the form {@code [lat|lon],... }
     * @return location ids
     */
    int[] addLocations(double... latlon);
    
    /**
     * @param lat
     * @param lon
     * @param radius
     * @return id of a new object
     */
    int addLocation(double lat, double lon, double radius);
    
    /**
     * @param lat
     * @param lon
     * @param type
     * @return id of a new object
     */
    int addLocation(double lat, double lon, PointType type);
    
    /**
     * @param lat
     * @param lon
     * @param type
     * @param radius
     * @return id of a new object
     */
    int addLocation(double lat, double lon, PointType type, double radius);
    
    /**
     * @param lat
     * @param lon
     * @return id of an existing object
     */
    int findLocation(double lat, double lon);
    
    /**
     * Returns the ids of the locations within radius of the given point.
     */
    int[] findLocations(double lat, double lon, double radius);
    
    int[] findLocations(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude);
    
    /**
     * @param lc
     * @return the assigned location id 
     */
    int addLocation(LOC lc);
    
    /**
     * LocationInfoMapViewManager passes this value to setLocationRadius.
     */
    int addLocation(LOC loc, double radius);
    
    int addLocation(LOC loc, PointType type);
    
    /**
	 * @param loc
	 * @param type
	 * @param radius
	 * @return the id of the added location
	 */
    int addLocation(LOC loc, PointType type, double radius);

    /**
     * values needs at least two entries: latitude at index 0, longitude at index 1, as center(int,
     * double) reads them.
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
     * @return the replaced feature
     */
    @SuppressWarnings("unchecked")
    LOC setLocationFeature(LOC feature);
    
    void removeLocationFeature(int loc);
    
    /**
     * @param loc
     * @param lat latitude
     * @param lon longitude
     * @return true for success
     */
    boolean setLocation(int loc, double lat, double lon);

    /**
     * ATTRIBUTES_REMOVED and REMOVED_COMPLETELY are the results LocationInfoMapViewManager passes
     * on to its views.
     */
    public PointManager.RemoveResult removeLocation(int loc);
    
    public PointManager.RemoveResult[] removeLocations(int... locs);
    
    int locationCount(int[] locations);
    
    int locationFeatureCount(int[] locations, LOC[] features);
    
    int locationRadiusCount(int[] locations, double[] result);
    
    int locationTypeCount(int[] locations, PointType[] result);
    
    boolean addLineFeature(int line, LINE pathFeature);
    
    LINE lineFeature(int line);
    
    void setLineFeature(int line, LINE pathFeature);
    
    /**
     * @param locs
     * @return line id
     */
    int addLine(int... locs);
    
    void setLineVisibility(int line, boolean visible);
    
    void setLinesVisibility(boolean visible, int... lines);
    
    Visibility lineVisibility(int line);
    
    /**
     * LocationInfoMapViewManager derives lineVisibility from this, returning HIDDEN when it is
     * false.
     */
    boolean shouldLineBeVisible(int line);

    int removeLine(int line);
    
    void clearLines();
    
    double displayLine(int line);
    
    double displayLines(int... lines);
    
    int lineCount(int[] lines);
    
    int lineLocationsCount(int line);

    int lineLocation(int line, int i);
    
    /**
     * LocationInfoMapViewManager ignores the ids here and returns 0.
     */
    double display(int... locs);
    
    int[] findLinesOf(int loc);
    
    double[] currentBounds(double[] bounds);
    
    int currentCenter(double[] center);
    
    /**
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

        // A feature's own coordinates take precedence over the basic values stored for the id.
        if (feature != null) {
            return center(feature.lat(), feature.lon(), zoom);
        } else {
            // locationBasicValues fills index 0 with latitude and index 1 with longitude, the
            // order center(lat, lon, zoom) expects.
            double[] xy = new double[2];
            locationBasicValues(loc, xy);
            return center(xy[0], xy[1], zoom);
        }
    }
    
    /**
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
        // The result is clamped at 0: current 2.5 and amount 4 give zoom(0).
        return amount <= 0 ? current : zoom(Math.max(0, current - amount));
    }
    
}
