/*
 * Keeps locations and lines in the inherited BasicMapViewManager store and, after each change,
 * calls updateMapViewsForLocation or updateMapViewsForLine so the map views can follow it. The
 * removed flag passed to these calls is true only after a location or line is fully gone. The
 * addLocation overloads first look for a location at the exact coordinates. If there is none, they
 * take a fresh id, place it with super.setLocation and then attach the feature, type or radius. If
 * there is one, they return a negated id or defer to the base class. Locations without a feature
 * get a FixLocation at their own coordinates.
 */
package de.evtevo.jm.geo.map;

import de.evtevo.jm.g2d.PointManager;
import de.evtevo.jm.geo.FixLocation;
import de.evtevo.jm.geo.Location;
import de.evtevo.jm.geo.LocationInfo;
import de.evtevo.jm.geo.LocationPath;

/**
 * Basic {@link MapViewManager} implementation which allows to associate and manage 
 * {@link LocationInfo} location features for locations and {@link LocationPath}
 * objects for lines. Every change to a location or line is passed on to the map views.
 * {@link #display(int...)} does nothing.
 */
@SuppressWarnings("rawtypes")
public class LocationInfoMapViewManager<V extends MapView<LOC,LINE>,LOC extends LocationInfo,LINE extends LocationPath> 

    extends BasicMapViewManager<V,Location,LOC,LINE> {
    
    private static final long serialVersionUID = 1911L;
	private static final Class<LocationInfoMapViewManager> CL = LocationInfoMapViewManager.class;
	private static final String CN =  CL.getSimpleName();


    public LocationInfoMapViewManager(Class<LOC> locFeatCls, Class<LINE> linePathCls) {
        super(Location.class, locFeatCls,linePathCls);
    }

	@Override
	public int addLocation(double lat, double lon, double radius) {
        // NULL_MARKER means no location sits at these coordinates yet.
        int loc = findLocation(lat, lon);
        if (loc == NULL_MARKER) {
            loc = nextLocationId();
            // super.setLocation skips this class's override, so no view update happens here; the
            // setLocationRadius call that follows triggers the single update.
            super.setLocation(loc, lat, lon);
            setLocationRadius(loc, radius);
        } else {
            double oldRadius = locationRadius(loc); 
            // an existing location with a different radius is returned negated
            if (oldRadius != radius) {
                // The stored radius is left unchanged. For example, an existing id 5 with radius
                // 10, called with radius 20, returns -5.
                loc = -loc;
            }
        }
        return loc;
    }
    
    @Override
    public int addLocation(double lat, double lon, PointType type) {
        int loc = findLocation(lat, lon);
        if (loc == NULL_MARKER) {
            loc = nextLocationId();
            super.setLocation(loc, lat, lon);
            setLocationType(loc, type);
        } else {
            PointType oldType = locationType(loc);
            // an existing location with a different type is returned negated
            if (oldType != type) {
                loc = -loc;
            }            
        }
        return loc;
    }
    
    @Override
    public int addLocation(double lat, double lon, PointType type, double radius) {
        int loc;
        // super.setLocationType is used so that the views are updated once, by the later
        // setLocationRadius, instead of twice.
        if (findLocation(lat, lon) == NULL_MARKER) {
            loc = nextLocationId();
            super.setLocation(loc, lat, lon);
            super.setLocationType(loc, type);
            setLocationRadius(loc, radius);
        } else {
            // An existing location is handled entirely by the base class rule.
            loc = super.addLocation(lat, lon, type, radius);
        }
        return loc;
    }
    
    @Override
    public int addLocation(LOC feature) {
        double lat = feature.lat();
        double lon = feature.lon();
        int loc;
        if (findLocation(lat, lon) == NULL_MARKER) {
            loc = nextLocationId();
            super.setLocation(loc, lat, lon);
            // This class's setLocationFeature finds the id again from the feature's coordinates,
            // which now resolve to the id just created, and then updates the views.
            setLocationFeature(feature);
        } else {
           loc = super.addLocation(feature);
        }
        return loc;
    }
    
    @Override
    public int addLocation(LOC feature, double radius) {
        double lat = feature.lat();
        double lon = feature.lon();
        int loc;
        if (findLocation(lat, lon) == NULL_MARKER) {
            loc = nextLocationId();
            super.setLocation(loc, lat, lon);
            // The views are notified by the setLocationRadius call after this line.
            setBasicLocationFeature(feature);
            setLocationRadius(loc, radius);
        } else {
           loc = super.addLocation(feature, radius);
        }
        return loc;
    }
    
    @Override
    public int addLocation(LOC feature, PointType type) {
        double lat = feature.lat();
        double lon = feature.lon();
        int loc;
        if (findLocation(lat, lon) == NULL_MARKER) {
            loc = nextLocationId();
            super.setLocation(loc, lat, lon);
            setBasicLocationFeature(feature);
            setLocationType(loc, type);
        } else {
           loc = super.addLocation(feature, type);
        }
        return loc;
    }
    
    @Override
    public int addLocation(LOC feature, PointType type, double radius) {
        double lat = feature.lat();
        double lon = feature.lon();
        int loc;
        if (findLocation(lat, lon) == NULL_MARKER) {
            loc = nextLocationId();
            super.setLocation(loc, lat, lon);
            setBasicLocationFeature(feature);
            // The base setter avoids an extra view update before setLocationRadius performs one.
            super.setLocationType(loc, type);
            setLocationRadius(loc, radius);
        } else {
           loc = super.addLocation(feature, type, radius);
        }
        return loc;
    }
    
    @Override
    public boolean setLocation(int loc, double lat, double lon) {
        boolean success = super.setLocation(loc, lat, lon);
        if (success) {
            // Views are touched only when the base class accepted the new position.
            addLocationOnMaps(loc, lat, lon);
        }
        return success;
    }
    
    @Override
    public double setLocationRadius(int loc, double radius) {
        double oldValue = super.setLocationRadius(loc, radius);
        updateMapViewsForLocation(loc, false);
        return oldValue;
    }
    
    @Override
    public PointType setLocationType(int loc, PointType type) {
        PointType oldType = super.setLocationType(loc, type);
        updateMapViewsForLocation(loc, false);
        return oldType;
    }
   
    @Override
    public LOC setLocationFeature(LOC feature) {
        // The target location is found from the feature's own coordinates, so the feature must lie
        // at an existing location's exact position.
        int loc = findLocation(feature.lat(), feature.lon());
        LOC oldFeature = locationFeature(loc);
        setBasicLocationFeature(feature);
        updateMapViewsForLocation(loc, false);
        return oldFeature;
    }
    
    @Override
    public void removeLocationFeature(int loc) {
        LocationInfo oldFeature = locationFeature(loc);
        if (oldFeature != null) {
            // Instead of clearing the feature, a bare FixLocation at the same coordinates replaces
            // it, so the location keeps a position feature.
            setBasicLocationFeature(new FixLocation(oldFeature.lat(), oldFeature.lon()));
        }
        updateMapViewsForLocation(loc, false);
    }
    
    @Override
    public PointManager.RemoveResult removeLocation(int loc) {
        PointManager.RemoveResult result = super.removeLocation(loc);
        // Any result other than these two cases leaves the views untouched.
        switch (result) {
            case ATTRIBUTES_REMOVED: {
                // Only attributes were dropped, so views refresh the still-existing location.
                updateMapViewsForLocation(loc, false);
                break;
            } case REMOVED_COMPLETELY: {
                updateMapViewsForLocation(loc, true);                
                break;
            }
        }
        return result;
    }
    
    @Override
    public void setLineFeature(int path, LINE feature) {
        super.setLineFeature(path, feature);
        updateMapViewsForLine(path, false);
    }
    
    @Override
    public void setLineVisibility(int line, boolean visible) {
        super.setLineVisibility(line, visible);
        updateMapViewsForLine(line, false);
    }
    
    @Override
    public double displayLines(int... lineIds) {
        // Visibility is stored first so each following view update sees the line as visible.
        setLinesVisibility(true, lineIds);
        for (int lineId: lineIds) {
            updateMapViewsForLine(lineId, false);
        }
        // No zoom level is computed here; 0 is returned.
        return 0;
    }
    
    @Override
    public Visibility lineVisibility(int line) {
        // Only two answers are given: null when the line should be shown, HIDDEN otherwise;
        // OUTSIDE, PARTIAL and FULL are never returned.
        return shouldLineBeVisible(line) ? null : Visibility.HIDDEN;
    }
    
    @Override
    public int removeLine(int line) {
        int id = super.removeLine(line);
        // Called after removal with removed set to true so views drop the line.
        updateMapViewsForLine(line, true);
        return id;
    }
    
    /**
     * Used by setLocation, so a newly placed location always carries a feature the views can read.
     */
    private void addLocationOnMaps(int loc, double lat, double lon) {
        Location currentFeature = locationFeature(loc);
        if (currentFeature == null) {
            setBasicLocationFeature(new FixLocation(lat, lon));
        }
        updateMapViewsForLocation(loc, false);
    }
    
    /**
     * Does nothing.
     */
    @Override
    public double display(int... locIds) {
		    // do nothing
        return 0;
    }
    
}
