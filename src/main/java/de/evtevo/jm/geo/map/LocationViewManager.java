/*
 * Keeps a set of map views and a record of which locations and lines are shown, and passes most of
 * the display work to an optional MapViewManager that refers to features by integer ids. Displayed
 * locations map to their manager id in locationsOnMap, locations that are known but not shown sit
 * in otherLocations, and lines map to their line id in linesOnMap, so each method looks up the id
 * before calling the manager. Setting a point type moves a location between the two location
 * collections, and the type CURRENT is tracked as the last current location, which in
 * single-current mode is removed when another location becomes current. A line is stored as a
 * chain of LINEPOINT locations built from its coordinates. Without a manager, many of the
 * location, line and centering methods throw UnsupportedOperationException.
 */
package de.evtevo.jm.geo.map;

import de.evtevo.jm.common.text.TextUtil;
import de.evtevo.jm.common.util.ArrayUtil;
import de.evtevo.jm.g2d.PointManager;
import de.evtevo.jm.geo.Area;
import de.evtevo.jm.geo.Calculations;
import de.evtevo.jm.geo.GeographicUtil;
import de.evtevo.jm.geo.Location;
import de.evtevo.jm.geo.LocationInfo;
import de.evtevo.jm.geo.LocationPath;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Manager for views of Locations based on a MapViewManager and
 * multiplexer for different MapViews.
 *
 *
 * @param <LOC>  type of 'tagged' locations that optionally may have a 'type'
 * <i>(e.g. vertex of a line, current location)</i> and a radius
 * @param <LINE> class of lines that know their start-position
 * -{@linkplain LocationPath#lat()}, {@linkplain LocationPath#lon()}
 * - and their target-{@linkplain Location}
 */
public class LocationViewManager<LOC extends Location, LINE extends LocationPath>
        implements Serializable {
    private static final long serialVersionUID = 1909L;
    private static final Class<LocationViewManager> CL = LocationViewManager.class;
    /**
     * Used as the prefix of the diagnostic lines written to System.err.
     */
    private static final String CN = CL.getSimpleName();

    /**
     * Two LocationInfo are ordered by timestamp, oldest first. A LocationInfo first yields 1
     * against a plain location, a plain location first yields -1 against a LocationInfo and 0
     * against another plain one.
     */
    private static final Comparator<Location> LOCATION_COMPARATOR = (l1, l2) -> {
        // The start value is replaced in every branch. For example, two LocationInfo with
        // timestamps 100 and 200 give Long.compare(100, 200) = -1, so the older one sorts first.
        int result = 1;
        if (l1 instanceof LocationInfo) {
            if (!(l2 instanceof LocationInfo)) {
                result = 1;
            } else {
                result = Long.compare(((LocationInfo) l1).timestamp(),
                        ((LocationInfo)l2).timestamp());
            }
        } else {
            // Two plain locations compare as equal, and Arrays.sort on objects is stable, so their
            // order from the set's toArray stays as it was.
            result = l2 instanceof LocationInfo ? -1 : 0;
        }
        return result;
    };

    /**
     * The location most recently given type CURRENT. It is cleared when that location is removed
     * from the map or replaced by another feature.
     */
    private LOC lastCurrentLocation;
    private LINE lastDisplayedLine;
    /**
     * Kept so that views added later get the same listener as the views already present.
     */
    private MapViewListener<? super LOC,? super LINE> mapViewListener;
    /**
     * Read only when a location is made CURRENT; switching it on does not remove any current
     * locations that already exist.
     */
    private boolean onlySingleCurrentLocation;
    /**
     * Both class objects are used to create typed arrays, and lineType also lets center(LOC,
     * double) detect a location that is really a line.
     */
    private final Class<LOC> locationType;
    private final Class<LINE> lineType;
    /**
     * Location to manager id, only for locations displayed with a point type; the id is used for
     * every later type, radius or removal call.
     */
    private final Map<LOC,Integer> locationsOnMap;
    /**
     * Locations that are known but have no display type. setPointType moves a location between
     * this set and locationsOnMap.
     */
    private final Set<LOC> otherLocations;
    /**
     * Line feature to manager line id. currentLines rebuilds it from the manager when the two
     * counts differ.
     */
    private final Map<LINE, Integer> linesOnMap;
    /**
     * Shared zero-length result; it is only returned, never written, because removeLinesFor copies
     * instead of shrinking in place.
     */
    private LINE[] emptyLines;
    private final Set<MapView<LOC,LINE>> views;
    private final MapView<LOC,LINE>[] emptyViews;
    /**
     * May be null; the methods that need it throw UnsupportedOperationException instead.
     */
    private final MapViewManager<LOC,LINE> viewManager;

    public LocationViewManager(Class<LOC> locationType, Class<LINE> lineType) {
        this(locationType, lineType, null);
    }

    /**
     * Both type classes must be non-null and Serializable, otherwise the constructor fails before
     * any state is built. A manager passed in starts out empty from this object's point of view.
     */
    public LocationViewManager(Class<LOC> locationType,
                               Class<LINE> lineType,
                               MapViewManager<LOC,LINE> viewManager) {
        if (locationType == null) throw new NullPointerException("location type");
        if (lineType == null) throw new NullPointerException("line type");
        if (!Serializable.class.isAssignableFrom(locationType)) {
            throw new IllegalArgumentException(locationType + " must be serializable");
        }
        this.locationType = locationType;
        if (!Serializable.class.isAssignableFrom(lineType)) {
            throw new IllegalArgumentException(lineType + " must be serializable");
        }
        this.lineType = lineType;
        this.locationsOnMap = new HashMap<>();
        this.otherLocations = new HashSet<>();
        this.linesOnMap = new HashMap<>();
        this.emptyLines = ArrayUtil.emptyArrayFor(lineType, 0);
        this.views = new HashSet<>();
        this.emptyViews = new MapView[0];
        if (viewManager != null) {
            // A null array asks only for the count, and a second call with an array of that size
            // is relied on to fill in the ids. The same two-call pattern is used for lines below.
            int cnt = viewManager.locationCount(null);
            Location[] locations = null;
            if (cnt > 0) {
                locations = ArrayUtil.emptyArrayFor(locationType, cnt);
                int[] ids = new int[cnt];
                viewManager.locationCount(ids);
                for (int i = 0; i < cnt; i++) {
                    locations[i] = viewManager.locationFeature(ids[i]);
                }
            }
            cnt = viewManager.lineCount(null);
            LocationPath[] lines = null;
            if (cnt > 0) {
                lines = ArrayUtil.emptyArrayFor(lineType, cnt);
                int[] ids = new int[cnt];
                viewManager.lineCount(ids);
                for (int i = 0; i < cnt; i++) {
                    lines[i] = viewManager.lineFeature(ids[i]);
                }
            }
            // Any features the manager already holds are read only so they can be logged, and then
            // the manager is cleared. This keeps the new, empty id maps in step with the manager.
            if (locations != null || lines != null) {
                String rsn = viewManager + " contains ";
                if (locations != null) {
                    rsn += locations.length + " locations " + Arrays.toString(locations) + "  ";
                }
                if (lines != null) {
                    rsn += lines.length + " lines " + Arrays.toString(lines) + "  ";
                }
                rsn += "which will be cleared";
                System.err.println(CN + ".init: " + rsn);
                viewManager.clear();
            }
        }
        this.viewManager = viewManager;
    }

    public void onlySingleCurrentLocation(boolean yes) {
        onlySingleCurrentLocation = yes;
    }

    public boolean onlySingleCurrentLocation() {
        return onlySingleCurrentLocation;
    }

    /**
     * Returns true only for a view that is new to this object. The local set and the manager must
     * agree: a new view that the manager refuses, or a known view that the manager lacks, causes
     * an IllegalStateException.
     */
    public boolean addMapView(MapView<LOC,LINE> view) {
        boolean added = views.add(view);
        if (viewManager != null) {
            boolean contained = viewManager.contains(view);
            if (added) {
                added = viewManager.add(view);
                if (!added) {
                    String rsn = this + " has inconsistent internal state: " + view;
                    rsn += " just added in 'views' but not added in view-manager (";
                    rsn += viewManager + "), it is there currently contained: " + contained;
                    throw new IllegalStateException(rsn);
                }
            } else if (!contained) {
                String rsn = this + " has inconsistent internal state: " + view;
                rsn += " already contained in 'views' but not in view-manager (" + viewManager + ")";
                throw new IllegalStateException(rsn);
            }
        }
        // The listener is set only on a newly added view; a view that was already present is not
        // touched again.
        if (added) view.setMapViewListener(mapViewListener);
        return added;
    }

    public boolean containsMapView(MapView<LOC,LINE> view) {
        return views.contains(view);
    }

    /**
     * With a manager the view is removed through it; without one, the view is released here. In
     * both cases it leaves the local set.
     */
    public void removeMapView(MapView<LOC,LINE> view) {
        if (viewManager != null) {
            viewManager.remove(view);
        } else {
            view.release();
        }
        views.remove(view);
    }

    /**
     * The listener, which may be null, is stored for later views and pushed to every view already
     * added.
     */
    public void setMapViewListener(MapViewListener<? super LOC,? super LINE> ml) {
        this.mapViewListener = ml;
        for (MapView<LOC,LINE> v : views) {
            v.setMapViewListener(mapViewListener);
        }
    }

    public MapView<LOC, LINE> activeMapView() {
        return viewManager == null ? null : viewManager.activeMapView();
    }

    /**
     * Removes every view that is not Serializable, from the manager or by releasing it, and
     * returns those views; serializable views stay. The result is sized to all views and then
     * trimmed. For example, with 3 views of which 1 is not serializable, an array of 3 is cut to
     * length 1.
     */
    public MapView<LOC, LINE>[] prepareSerialization() {
        MapView<LOC,LINE>[] res;
        int cnt = views.size();
        if (cnt == 0) {
            res = emptyViews;
        } else {
            res = ArrayUtil.emptyArrayFor(MapView.class, cnt);
            cnt = 0;
            for (Iterator<MapView<LOC,LINE>> vIt = views.iterator(); vIt.hasNext(); ) {
                MapView<LOC,LINE> view = vIt.next();
                if (!(view instanceof Serializable)) {
                    if (viewManager != null) {
                        viewManager.remove(view);
                    } else {
                        view.release();
                    }
                    // Removal goes through the iterator so that the loop over views can continue.
                    vIt.remove();
                    res[cnt++] = view;
                }
            }
            if (cnt < res.length) {
                res = Arrays.copyOf(res, cnt);
            }
        }
        return res;
    }

    /**
     * Returns the feature that was found at the same id or position before this call, or null if
     * there was none. The existing feature is swapped only when replace is true. Locations that
     * are LocationPath instances must go through addLine.
     */
    public LOC addLocation(LOC loc, boolean replace, PointType type) {
        checkLocationOnly(loc, true, "must be added by addLine(...)");
        // The previous current location is captured before any change, because the code below may
        // overwrite or clear lastCurrentLocation.
        LOC lastCurrent = onlySingleCurrentLocation && type == PointType.CURRENT
                             ? lastCurrentLocation : null;
        boolean ok = false;
        Integer id;
        LOC currentFeat = null;
        if (viewManager == null) throw new UnsupportedOperationException("TODO: implementation without view manager");
        id = locationsOnMap.get(loc);
        // Already mapped: the same feature only gets the new type. A different feature at the same
        // position is swapped in with its radius reset to 0. A different feature elsewhere is
        // removed so that a fresh add can follow.
        if (id != null) {
            currentFeat = viewManager.locationFeature(id);
            if (loc.equals(currentFeat)) {
                ok = true;
                setPointType(loc, type);
            } else if (replace) {
                if (loc.sameLocationAs(currentFeat)) {
                    viewManager.setLocationFeature(loc);
                    viewManager.setLocationRadius(id, .0);
                    locationsOnMap.remove(currentFeat);
                    if (currentFeat.equals(lastCurrentLocation)) lastCurrentLocation = null;
                    locationsOnMap.put(loc, id);
                    ok = true;
                    setPointType(loc, type);
                } else {
                    viewManager.removeLocation(id);
                    locationsOnMap.remove(currentFeat);
                }
            }
        }
        if (!ok) {
            // A positive result is a new id. A negative result marks a point already at that
            // position; it is taken over only with replace, otherwise ok stays false and nothing
            // is mapped.
            int res = viewManager.addLocation(loc);
            if (res < 0) {
                // a negative result is the negated id of an already existing location
                int existing = -res;
                currentFeat = viewManager.locationFeature(existing);
                if (replace) {
                    viewManager.setLocationFeature(loc);
                    viewManager.setLocationRadius(existing, .0);
                    locationsOnMap.remove(currentFeat);
                    if (currentFeat.equals(lastCurrentLocation)) lastCurrentLocation = null;
                    res = existing;
                }
            }
            // A result of 0 is not taken as an id. After success the location leaves
            // otherLocations, since it is now displayed.
            if (res > 0) {
                locationsOnMap.put(loc, res);
                otherLocations.remove(loc);
                ok = true;
                // With a null or UNDEFINED type, setPointType takes the location just mapped
                // straight off the map again and puts it into otherLocations.
                setPointType(loc, type);
            }
        }
        if (ok) {
            // The previous current location is removed only in single-current mode, only for
            // type CURRENT and only if it is another location than loc.
            if (lastCurrent != null && !loc.equals(lastCurrent)) removeLocation(lastCurrent);
            if (type == PointType.CURRENT) {
                lastCurrentLocation = loc;
            }
        }
        return currentFeat;
    }

    /**
     * Returns the previous type, or UNDEFINED if the location was not displayed. A null location
     * is rejected as unknown, because it is in neither collection. A null or UNDEFINED type
     * removes the location from display; any other type displays it.
     */
    public PointType setPointType(LOC loc, PointType type) {
        PointType res = null;
        boolean remove = false;
        checkLocationOnly(loc, false, "has implicit type LINEPOINT");
        boolean hasType = locationsOnMap.containsKey(loc);
        if (!hasType && !otherLocations.contains(loc)) {
            throw new IllegalArgumentException("unknown location " + loc);
        }
        res = PointType.UNDEFINED;
        remove = type == null || type == PointType.UNDEFINED;
        boolean trackAsLast = type == PointType.CURRENT;
        if (viewManager == null) throw new UnsupportedOperationException("TODO: implementation without view manager");
        if (hasType) {
            Integer id = locationsOnMap.get(loc);
            res = viewManager.locationType(id);
            if (remove) {
                // The map entry is dropped only when the manager reports the point or its
                // attributes removed, but the location is added to otherLocations in every case.
                PointManager.RemoveResult rr = viewManager.removeLocation(id);
                if (rr == PointManager.RemoveResult.REMOVED_COMPLETELY
                 || rr == PointManager.RemoveResult.ATTRIBUTES_REMOVED   ) {
                    locationsOnMap.remove(loc);
                }
                otherLocations.add(loc);
            } else {
                viewManager.setLocationType(id, type);
            }
        } else if (!remove) {
            otherLocations.remove(loc);
            int id = viewManager.addLocation(loc);
            // A negative id means a point already exists at this position. If that point already
            // carries a feature, the location goes back to otherLocations and the call fails;
            // otherwise loc becomes its feature.
            if (id < 0) {
                id = -id;
                LOC currFeat = viewManager.locationFeature(id);
                if (currFeat != null) {
                    otherLocations.add(loc);
                    String rsn = "At location " + GeographicUtil.locationToString(loc);
                    rsn += " of " + loc + " is already " + currFeat + " set";
                    throw new IllegalStateException(rsn);
                }
                viewManager.setLocationFeature(loc);
            }
            locationsOnMap.put(loc, id);
            viewManager.setLocationType(id, type);
        }
        // For CURRENT, in single-current mode any previous current location that is not equal to
        // loc is removed first, and then loc becomes the last current location.
        if (trackAsLast) {
            if (onlySingleCurrentLocation) {
                LOC lastCurrent = lastCurrentLocation;
                if (lastCurrent != null && !loc.equals(lastCurrent)) {
                    removeLocation(lastCurrentLocation);
                }
            }
            lastCurrentLocation = loc;
        }
        return res;
    }

    /**
     * Gives UNDEFINED for any location not on the map, including those in otherLocations.
     */
    public PointType pointTypOfLocation(LOC loc) {
        checkLocationOnly(loc, false, "has implicit type LINEPOINT");
        PointType res = PointType.UNDEFINED;

        Integer id = locationsOnMap.get(loc);
        if (viewManager == null) throw new UnsupportedOperationException("TODO: implementation without view manager");
        res = id != null ? viewManager.locationType(id.intValue()) : res;

        return res;
    }

    /**
     * A location that is known but not displayed fails with IllegalStateException, while an
     * unknown one fails with IllegalArgumentException. The return value comes from the manager.
     */
    public double setRadius(LOC loc, double radius) {
        checkLocationOnly(loc, true, "has no radius");
        if (!locationsOnMap.containsKey(loc)) {
            if (otherLocations.contains(loc)) {
                throw new IllegalStateException(loc + " is not displayed as no type for it is set");
            }
            throw new IllegalArgumentException("unknown location " + loc);
        }
        if (viewManager == null) throw new UnsupportedOperationException("TODO: implementation without view manager");
        Integer id = locationsOnMap.get(loc);
        return viewManager.setLocationRadius(id, radius);
    }

    /**
     * Gives 0.0 for locations that are not displayed.
     */
    public double radiusOfLocation(LOC loc) {
        checkLocationOnly(loc, false, "has no radius");
        double res = .0;
        Integer id = locationsOnMap.get(loc);
        if (viewManager == null) throw new UnsupportedOperationException("TODO: implementation without view manager");
        res = id != null ? viewManager.locationRadius(id.intValue()) : res;
        return res;
    }

    /**
     * The manager's lookup by position comes first, with Integer.MIN_VALUE meaning no point was
     * found. When it finds nothing, and hidden locations are allowed, otherLocations is searched
     * for exactly equal coordinates using double ==.
     */
    public LOC findLocation(double lat, double lon, boolean onlyDisplayedLocations) {
        LOC res = null;
        if (viewManager == null) throw new UnsupportedOperationException("TODO: implementation without view manager");
        int id = viewManager.findLocation(lat, lon);
        if (id != Integer.MIN_VALUE) {
            res = viewManager.locationFeature(id);
        }
        if (res == null && !onlyDisplayedLocations) {
            for (LOC l : otherLocations) {
                if (l.lat() == lat && l.lon() == lon) {
                    res = l;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Returns UNKNOWN_ID for a location in neither collection. A hidden location is simply dropped
     * from otherLocations and reported as REMOVED_COMPLETELY.
     */
    public PointManager.RemoveResult removeLocation(LOC loc) {
        checkLocationOnly(loc, true, "must be removed by removeLine(...)");

        PointManager.RemoveResult res = PointManager.RemoveResult.UNKNOWN_ID;
        Integer id = locationsOnMap.get(loc);
        boolean last = loc.equals(lastCurrentLocation);
        if (viewManager == null) throw new UnsupportedOperationException("TODO: implementation without view manager");
        if (id != null) {
            res = viewManager.removeLocation(id);
        } else if (otherLocations.remove(loc)) {
            if (last) {
                System.err.println(loc + " is known as 'last-current-location' but was not displayed on map");
            }
            res = PointManager.RemoveResult.REMOVED_COMPLETELY;
        }

        // As in setPointType, the map entry, and with it the last-current mark, goes only when the
        // manager reports the point or its attributes removed.
        if (id != null && (res == PointManager.RemoveResult.REMOVED_COMPLETELY
                        || res == PointManager.RemoveResult.ATTRIBUTES_REMOVED   )) {
            locationsOnMap.remove(loc);
            if (last) {
                lastCurrentLocation = null;
            }
        }

        return res;
    }

    /**
     * Returns the total number of displayed plus hidden locations; passing null or a short array
     * lets a caller ask for the size first. The array is filled with displayed locations in
     * hash-map order, then with hidden ones sorted by LOCATION_COMPARATOR. For example, with 2
     * displayed, 3 hidden and an array of length 4, it holds the 2 displayed and the first 2
     * sorted hidden locations, and 5 is returned.
     */
    public int currentLocations(LOC[] res) {
        int resSize = locationsOnMap.size();
        int others = otherLocations.size();
        int size = resSize + others;
        int count = res == null ? 0 : Math.min(size, res.length);
        if (count > 0) {
            Set<LOC> locations = locationsOnMap.keySet();
            int displayedSize = Math.min(count, resSize);
            int setIdx = 0;
            for (Iterator<LOC> lIt = locations.iterator(); setIdx < displayedSize; setIdx += 1 ) {
                res[setIdx] = lIt.next();
            }
            if (count > resSize) {
                LOC[] other = ArrayUtil.emptyArrayFor(locationType, others);
                other = otherLocations.toArray(other);
                Arrays.sort(other, LOCATION_COMPARATOR);
                int i = 0;
                for (; setIdx < count; i++, setIdx++) {
                    res[setIdx] = other[i];
                }
            }
        }
        return size;
    }

    public LOC lastCurrentLocation() {
        return lastCurrentLocation;
    }

    /**
     * Returns the lines already joining the points at the start and target positions of line,
     * including any removed here because of replace. A line with the same path is shown or hidden
     * according to setVisible. A new line is built only if none matched and the line was not
     * already mapped consistently.
     */
    public LINE[] addLine(LINE line, boolean replace, boolean setVisible) {
        LINE[] res = null;
        if (line == null) {
            throw new NullPointerException("line");
        }
        if (viewManager == null) throw new UnsupportedOperationException("TODO: implementation without view manager");
        boolean ok = false;
        Integer id = linesOnMap.get(line);
        if (id != null) {
            LINE currFeat = viewManager.lineFeature(id);
            if (line.equals(currFeat)) {
                ok = true;
            }  else {
                System.err.println(this + " (addLine) found inconsistent mapping: " + line + " -linesNoMap-> " + id + " -viewManager-> " + currFeat);
            }
        }
        // Integer.MIN_VALUE is passed on unchanged when no point exists at an end. Only lines
        // found for both end points remain after the intersection.
        int start = viewManager.findLocation(line.lat(), line.lon());
        Location eloc = line.target();
        int end = viewManager.findLocation(eloc.lat(), eloc.lon());
        int[] lineIds = ArrayUtil.intersectionOf(viewManager.findLinesOf(start)
                                               , viewManager.findLinesOf(end));
        int len = lineIds.length;
        res = ArrayUtil.emptyArrayFor(lineType, len);
        int idx = 0;
        for (int lineId : lineIds) {
            LINE currFeat = viewManager.lineFeature(lineId);
            res[idx++] = currFeat;
            if (line.samePathAs(currFeat)) {
                ok = true;
                if (setVisible) {
                    viewManager.displayLine(lineId);
                    lastDisplayedLine = currFeat;
                } else {
                    viewManager.setLineVisibility(lineId, false);
                }
            } else if (replace) {
                viewManager.removeLine(lineId);
                linesOnMap.remove(currFeat);
            }
        }
        if (!ok) {
            // The coordinates are read as consecutive pairs, so 6 values give 3 points. Each pair
            // becomes a LINEPOINT location, and a negative result, meaning a point already exists
            // there, is turned into that point's id.
            double[] coo = line.coordinates();
            int len2 = coo.length >> 1;
            int[] lidx = new int [len2];
            int coIdx = 0;
            for (int i = 0; i < len2; i++) {
                int locIdx = viewManager.addLocation(coo[coIdx++], coo[coIdx++], PointType.LINEPOINT);
                if (locIdx  < 0) locIdx = -locIdx;
                lidx[i] = locIdx;
            }
            int lIdx = viewManager.addLine(lidx);
            LINE locFt;
            // If the manager does not accept line as the feature of the new line id, the feature
            // it already holds there is used for display and tracking instead, and nothing is
            // added to linesOnMap.
            if (viewManager.addLineFeature(lIdx, line)) {
                locFt = line;
                linesOnMap.put(line, lIdx);
            } else {
                locFt = viewManager.lineFeature(lIdx);
            }
            if (setVisible) {
                viewManager.displayLine(lIdx);
                lastDisplayedLine = locFt;
            } else {
                viewManager.setLineVisibility(lIdx, false);
            }
        }
        return res == null ? emptyLines : res;
    }


    /**
     * replaces old line-feature by new in managers dictionaries
     * and/or tracking
     * *
     * @param oldFeature feature currently mapped to line
     * @param newFeature feature that must have the same path as oldFeature
     *
     * @return true, if oldFeature was mapped to a line and has been replaced
     * by newFeature
     *
     */
    public boolean replaceLineFeature(LINE oldFeature, LINE newFeature) {
        if (oldFeature == null) {
            throw new NullPointerException("oldFeature");
        }
        if (newFeature == null) {
            throw new NullPointerException("newFeature");
        }
        // Equal features count as no replacement and return false, with no change.
        if (oldFeature.equals(newFeature)) {
            return false;
        }
        if (!oldFeature.samePathAs(newFeature)) {
            throw new IllegalArgumentException(newFeature + " has not same path as " + oldFeature);
        }
        boolean res = false;
        // find line
        Integer id = linesOnMap.get(oldFeature);
        if (id != null) {
            res = true;
        }

        if (viewManager == null) throw new UnsupportedOperationException("TODO: implementation without view manager");

        if (res) {
            // The manager gets the new feature first, and then the local key and lastDisplayedLine
            // follow it so that later lookups by newFeature find the same id.
            viewManager.setLineFeature(id, newFeature);
        }
        if (res) {
            // replace in feature map
            linesOnMap.remove(oldFeature);
            linesOnMap.put(newFeature, id);
            if (oldFeature.equals(lastDisplayedLine)) lastDisplayedLine = newFeature;
        }
        return res;
    }

    /**
     * Only known lines are accepted. Hiding the last displayed line clears that record, while
     * showing a line does not set it; displayLine does.
     */
    public void setLineVisibility(LINE line, boolean yes) {
        if (line == null) {
            throw new NullPointerException("line");
        }
        if (viewManager == null) throw new UnsupportedOperationException("TODO: implementation without view manager");
        Integer id = linesOnMap.get(line);
        if (id == null) {
            throw new IllegalArgumentException(line + " not known in " + this);
        } else {
            if (!yes && line.equals(lastDisplayedLine)) lastDisplayedLine = null;
            viewManager.setLineVisibility(id, yes);
        }
    }

    public boolean shouldLineBeVisible(LINE line) {
        if (line == null) {
            throw new NullPointerException("line");
        }
        if (viewManager == null) throw new UnsupportedOperationException("TODO: implementation without view manager");
        Integer id = linesOnMap.get(line);
        // Unknown lines give false.
        return id != null ? viewManager.shouldLineBeVisible(id) : false;
    }

    /**
     * An unknown line is not an error here. It only prints diagnostics that compare it with an
     * arbitrary first known line, and then returns.
     */
    public void displayLine(LINE line) {
        if (line == null) {
            throw new NullPointerException("line");
        }
        if (viewManager == null) throw new UnsupportedOperationException("TODO: implementation without view manager");
        Integer id = linesOnMap.get(line);
        if (id == null) {
            Set<LINE> knownLines = linesOnMap.keySet();
            LocationPath knownLine = null;
            if (knownLines.size() != 0) knownLine = knownLines.iterator().next();
            System.err.println(CN + " (displayLine) - line = " + line + ", not found in " + linesOnMap + " same path = " + line.samePathAs(knownLine));
            System.err.println(CN + " (displayLine) - length of line = " + line.length() + ", and first in map " + (knownLine == null ? "null" : String.valueOf(knownLine.length())));
            return;
        }
        viewManager.displayLine(id);
        lastDisplayedLine = line;
    }

    public LINE[] findLinesOf(LOC location) {
        checkLocationOnly(location, true, "can't be used here");
        LINE[] res = emptyLines;
        Integer id = locationsOnMap.get(location);
        // A hidden location has no id of its own, so it is looked up by position, which can find,
        // for example, a line point at the same coordinates. If no id is found, the shared empty
        // array is returned.
        int locationId = id != null ? id : Integer.MIN_VALUE;
        if (viewManager == null) throw new UnsupportedOperationException("TODO: implementation without view manager");
        if (id == null && otherLocations.contains(location)) {
            locationId = viewManager.findLocation(location.lat(), location.lon());
        }
        if (locationId != Integer.MIN_VALUE) {
            int[] lineIds = viewManager.findLinesOf(locationId);
            int len = lineIds.length;
            if (len > 0) {
                res = ArrayUtil.emptyArrayFor(lineType, len);
                for (int i = 0; i < len; i++) {
                    res[i] = viewManager.lineFeature(lineIds[i]);
                }
            }
        }
        return res;
    }

    /**
     * Returns -1 for a line that is not in linesOnMap, otherwise the manager's result.
     */
    public int removeLine(LINE line) {
        if (line == null) {
            throw new NullPointerException("line");
        }
        int res = -1;
        Integer lineId = linesOnMap.get(line);
        if (lineId != null) {
            res = viewManager.removeLine(lineId);
            linesOnMap.remove(line);
            if (line.equals(lastDisplayedLine))  lastDisplayedLine = null;
        }
        return res;
    }

    /**
     * returns and removes position-lines referring the specified ''loc ''that is
     * either a target or an origin
     * *
     * @param loc specifies location whose associated positions should be
     * removed
     * @return the removed lines
     */
    public LINE[] removeLinesFor(LOC loc) {
        LINE[] res = findLinesOf(loc);
        int cnt = res.length;
        // The loop keeps lines that start or end at loc. Any other line is overwritten by the last
        // candidate and the count shrinks without advancing i, so the line moved in is checked
        // next. For example, [A, B, C] where B does not touch loc becomes [A, C]. The order of the
        // result is not kept.
        for (int i = 0; i < cnt; ) {
            LINE line = res[i];
            if (loc.sameLocationAs(line) || loc.sameLocationAs(line.target())) {
                removeLine(line);
                i += 1;
            } else {
                cnt -= 1;
                res[i] = res[cnt];
            }
        }
        // Copying instead of shrinking in place leaves the shared emptyLines and the found array
        // as they are.
        if (res.length > cnt) {
            res = Arrays.copyOf(res, cnt);
        }
        return res;
    }

    /**
     * Returns the total number of lines. If linesOnMap and the manager count differently, the map
     * is rebuilt from the manager's ids and features, and the manager's count is used from then
     * on.
     */
    public int currentLines(LINE[] res) {
        int size = linesOnMap.size();
        if (viewManager != null) {
            int size2 = viewManager.lineCount(null);
            if (size != size2) {
                String msg = this + " (currentLines) - inconsistency: " + size + " != " + size2;
                System.err.println(msg + " -> repair: synchronize linesOnMap with viewManager (to " + size2 + ")");
                linesOnMap.clear();
                int[] ids = new int[size2];
                viewManager.lineCount(ids);
                for (int i = 0; i < size2; i++) {
                    int lineIdx = ids[i];
                    LINE lineFt = viewManager.lineFeature(lineIdx);
                    linesOnMap.put(lineFt, lineIdx);
                }
                size = size2;
            }
        }
        int count = res == null ? 0 : Math.min(size, res.length);
        if (count > 0) {
            if (viewManager == null) {
                Set<LINE> lines = linesOnMap.keySet();
                Iterator<LINE> lIt = lines.iterator();
                for (int i = 0; i < count; i++) {
                    res[i] = lIt.next();
                }
            } else {
                // With a manager the array is filled in the manager's id order, not in the map's
                // order.
                int[] lineIds = new int[count];
                viewManager.lineCount(lineIds);
                for (int i = 0; i < count; i++) {
                    res[i] = viewManager.lineFeature(lineIds[i]);
                }
            }
        }
        return size;
    }

    public LINE lastDisplayedLine() {
        return lastDisplayedLine;
    }

    /**
     * A location that is also an instance of lineType is centered as a line. Otherwise a displayed
     * location is centered through its id, and an unknown one only changes the zoom.
     */
    public double center(LOC loc, double zoomLevel) {
        double res = -1;
        if (lineType.isInstance(loc)) {
            res = center((LINE) (LocationPath) loc, zoomLevel);
        } else {
            checkLocationOnly(loc, true, "center for lines yet TODO");
            Integer id = locationsOnMap.get(loc);
            if (viewManager == null) throw new UnsupportedOperationException("TODO: implementation without view manager");
            res = id == null ? viewManager.zoom(zoomLevel) : viewManager.center(id.intValue(), zoomLevel);
        }
        return res;
    }

    /**
     * Centers on the middle of the area the line covers, falling back to its start and target when
     * the area cannot be built. A negative zoom level is read as a factor relative to the current
     * view.
     */
    public double center(LINE line, double zoomLevel) {
        double swLat, nwLat;
        double swLon, neLon;
        boolean xSignBorder;
        try {
            Area area = line.coveredArea();
            nwLat = area.latTop();
            swLat = area.latBottom();
            xSignBorder = area.crossSignBorder();
            neLon = area.lonLeft();
            // Despite its name, swLon holds the sum of the left and right longitudes, so that
            // halving it below gives their mean.
            swLon = neLon + area.lonRight();
        } catch (IllegalArgumentException iax) {
            Location nw = line.target();
            swLat = line.lat();
            nwLat = nw.lat();
            neLon = line.lon();
            swLon = nw.lon();
            // The failure is logged only when the start and target differ in both latitude and
            // longitude.
            if (swLat != nwLat && swLon != neLon) {
                System.err.println(CN + " center(LINE, double) - line = " + line + ": " + iax);
            }
            // Like areaOf, the line takes the shorter way, which crosses the 180 meridian only
            // for longitudes more than 180 apart, e.g. 170 and -170, but not -20 and 10.
            xSignBorder = Math.abs(neLon - swLon) > 180.0;
            swLon = neLon + swLon;
        }
        // For example, longitudes 10 and 30 add up to 40, which gives 20.
        double centerLon = swLon / 2.0;
        // Across the 180 meridian the mean lies on the far side of the globe, so the center is
        // moved by 180 degrees towards it, e.g. 170 and -160 give 5 and so -175, and 170 and -170
        // give 180.
        if (xSignBorder) {
            centerLon += centerLon <= .0 ? 180.0 : -180.0;
        }
        double centerLat = (nwLat + swLat) / 2.0;
        // NaN becomes -1, and it also skips the relative branch, because NaN < 0 is false.
        double zoom = Double.isNaN(zoomLevel)  ? -1 : zoomLevel;
        // a negative zoom level is relative to the extent of the line
        if (zoomLevel < 0) {
            // The sign is dropped to get the factor, e.g. -1.5 gives 1.5.
            zoomLevel *= -1.0;
            if (viewManager == null) {
                System.err.println(CN + " center(LINE, double) - relative zoom = " + zoomLevel + ", but no view manager to get current zoom / bounds");
                zoom = -1;
            } else {
                double[] zm = viewManager.currentBounds(null);
                // A result of four zeros is treated the same as having no bounds.
                if (zm == null || (zm[0] == 0 && zm[1] == 0 && zm[2] == 0 && zm[3] == 0)) {
                    System.err.println(CN + " center(LINE, double) - relative zoom = " + zoomLevel + ", but no current bounds");
                    zoom = -1;
                } else {
                    double latRange = swLat != nwLat ? Math.abs(Calculations.mercatorLatitudeProjection(nwLat)
                                                              - Calculations.mercatorLatitudeProjection(swLat)) : 0;
                    // The latitude extent, in Mercator units, is normalized by pi and scaled by
                    // the factor.
                    latRange *= zoomLevel / Math.PI;
                    // Taken within -180..180 and without sign, as neLon may lie east of the center
                    // or across the 180 meridian from it.
                    double lonRange = Math.abs(Math.IEEEremainder(centerLon - neLon, 360.0)) * 2.0;
                    lonRange *= zoomLevel / 360.0;
                    // The current view's extent is normalized the same way, with zm[0] and zm[1]
                    // as the latitude edges and zm[2] and zm[3] as the longitude edges.
                    double zoomLatRange   = Calculations.mercatorLatitudeProjection(zm[0])
                                          - Calculations.mercatorLatitudeProjection(zm[1]);
                    zoomLatRange /= Math.PI;
                    double zoomLonRange = (zm[2] - zm[3]) / 360.0;
                    // A zero extent of the line gives a ratio of 0, so the other axis decides.
                    double latRelation = latRange == 0 ? .0 : zoomLatRange / latRange;
                    double lonRelation = lonRange == 0 ? .0 : zoomLonRange / lonRange;
                    double rel = Math.min(latRelation, lonRelation);
                    double atLeast = Math.max(latRelation, lonRelation);
                    // The base-2 log of the smaller nonzero ratio is added to the current zoom.
                    // For example, if the view spans 4 times the scaled line in both directions,
                    // log2(4) = 2, so the zoom becomes the current zoom + 2.
                    rel = rel != 0 ? Math.log(rel) : Math.log(atLeast);
                    rel /= Math.log(2.0);
                    zoom = rel + viewManager.currentZoom();
                }
            }
        }
        // The cast truncates toward zero, e.g. 12.7 gives 12 and -1 stays -1.
        return center(centerLat, centerLon, (int)zoom);
    }

    public double center(double latitude, double longitude, double zoomLevel) {
        if (viewManager == null) throw new UnsupportedOperationException("TODO: implementation without view manager");
        return viewManager.center(latitude, longitude, zoomLevel);
    }

    public double zoom(double zoomLevel) {
        if (viewManager == null) throw new UnsupportedOperationException("TODO: implementation without view manager");
        return viewManager.zoom(zoomLevel);
    }

    public double currentCenter(double[] reuseResult) {
        if (viewManager == null) throw new UnsupportedOperationException("TODO: implementation without view manager");
        return viewManager.currentCenter(reuseResult);
    }

    public double currentZoom() {
        if (viewManager == null) throw new UnsupportedOperationException("TODO: implementation without view manager");
        return viewManager.currentZoom();
    }

    @Override
    public String toString() {
        // Lists only sizes and the manager; it is used in the state and error messages above.
        final StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append(" [");
        sb.append("locations(on-map/other):");
        sb.append(locationsOnMap.size());
        sb.append('/');
        sb.append(otherLocations.size());
        sb.append(", lines:");
        sb.append(linesOnMap.size());
        sb.append(", views:");
        sb.append(views.size());
        if (viewManager != null) {
            sb.append(", manager:");
            sb.append(viewManager);
        }
        sb.append("] ");
        return sb.toString();
    }

    /**
     * Rejects any LocationPath passed where a plain location is expected. A null is rejected only
     * when notNull is set, and the normalized reason is appended only when it is not empty.
     */
    private void checkLocationOnly(LOC loc, boolean notNull, String reasonOfException) {
        String rsn = TextUtil.normalize(reasonOfException);
        if (notNull && loc == null) throw new NullPointerException("location");
        if (loc instanceof LocationPath) {
            StringBuilder bldr = new StringBuilder();
            bldr.append(loc);
            bldr.append(" is instance of LocationPath");
            if (rsn.length() > 0) {
                bldr.append(", ");
                bldr.append(rsn);
            }
            throw new IllegalArgumentException(bldr.toString());
        }
    }
}
