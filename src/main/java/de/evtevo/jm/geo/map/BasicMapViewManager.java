package de.evtevo.jm.geo.map;

import de.evtevo.jm.common.util.ArrayUtil;
import de.evtevo.jm.common.util.IntRanges;
import de.evtevo.jm.g2d.ArrayPointManager;
import de.evtevo.jm.g2d.PointManager;
import de.evtevo.jm.geo.Calculations;
import de.evtevo.jm.geo.Location;
import de.evtevo.jm.geo.LocationPath;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base {@link MapViewManager} which keeps locations and lines in an {@link ArrayPointManager}:
 * x is {@link Calculations#degreeToInt(double)} of the longitude, y that of the latitude, a
 * type is stored as ordinal + 1 (0 for none) and a radius in centimetres. Location features
 * are stored as basic locations {@code L}; only those of type {@code LOC} are location features.
 * <p>
 * Apart from {@link #clear()} and the locations that go with a removed line, this class does
 * not tell the views about changes; subclasses do so with {@link #updateMapViewsForLocation(int, boolean)} and
 * {@link #updateMapViewsForLine(int, boolean)}. The views are not serialized.
 *
 * @param <V> type of the managed views
 * @param <L> type of the basic locations stored for location ids
 * @param <LOC> type of the location features
 * @param <LINE> type of the line features
 */
public abstract class BasicMapViewManager<V extends MapView<LOC,LINE>,L extends Location,LOC extends L,LINE extends LocationPath>
        implements MapViewManager<LOC,LINE> {

    private static final long serialVersionUID = 1910L;

    private final Class<L> basicLocationClass;
    private final Class<LOC> locationFeatureClass;
    private final ArrayPointManager<L,LINE> pointManager;
    /** Ids of the lines that should be visible. */
    private final IntRanges visibleLines;
    private double centerLatitude;
    private double centerLongitude;
    /** Negative while no zoom is known. */
    private double zoom = -1;
    private transient List<V> views;
    private transient V activeView;
    private transient MapViewListener<? super LOC, ? super LINE> mapViewListener;

    public BasicMapViewManager(Class<L> basicLocationClass, Class<LOC> locationFeatureClass, Class<LINE> lineClass) {
        this.basicLocationClass = basicLocationClass;
        this.locationFeatureClass = locationFeatureClass;
        this.pointManager = new ArrayPointManager<>(basicLocationClass, lineClass, typeCode(PointType.LINEPOINT));
        this.visibleLines = new IntRanges();
        this.views = new ArrayList<>();
    }

    //--- views --------------------------------------------

    @Override
    public V activeMapView() {
        return activeView;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void activeMapView(MapView<LOC,LINE> view) {
        activeView = (V) view;
    }

    @Override
    public void setMapViewListener(MapViewListener<? super LOC, ? super LINE> listener) {
        mapViewListener = listener;
        for (V view : views) {
            view.setMapViewListener(listener);
        }
    }

    /**
     * The first view added becomes the active one.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean add(MapView<LOC,LINE> view) {
        if (views.contains(view)) {
            return false;
        }
        views.add((V) view);
        if (activeView == null) {
            activeView = (V) view;
        }
        view.initialize(this);
        if (mapViewListener != null) {
            view.setMapViewListener(mapViewListener);
        }
        return true;
    }

    @Override
    public void remove(MapView<LOC,LINE> view) {
        // The view is taken out before it gets null, because it calls remove again then.
        if (views.remove(view)) {
            if (view == activeView) {
                activeView = views.isEmpty() ? null : views.get(0);
            }
            view.initialize(null);
        }
    }

    @Override
    public boolean contains(MapView<LOC,LINE> view) {
        return views.contains(view);
    }

    @Override
    public void releaseViews() {
        while (!views.isEmpty()) {
            V view = views.get(0);
            remove(view);
            view.release();
        }
    }

    protected void updateMapViewsForLocation(int loc, boolean removed) {
        for (V view : views) {
            view.synchronizeLocation(loc, removed);
        }
    }

    protected void updateMapViewsForLine(int line, boolean removed) {
        boolean visible = shouldLineBeVisible(line);
        for (V view : views) {
            view.synchronizeLine(line, visible, removed);
        }
    }

    //--- all --------------------------------------------

    /**
     * Removes all locations and lines, also from the views.
     */
    @Override
    public void clear() {
        pointManager.clear();
        visibleLines.clear();
        for (V view : views) {
            view.clear();
        }
    }

    @Override
    public void init() {
        clear();
    }

    @Override
    public void init(int[] pointIds, double[] latitudes, double[] longitudes) {
        init();
        int[] xs = new int[pointIds.length];
        int[] ys = new int[pointIds.length];
        for (int i = 0; i < pointIds.length; i++) {
            xs[i] = Calculations.degreeToInt(longitudes[i]);
            ys[i] = Calculations.degreeToInt(latitudes[i]);
        }
        pointManager.initialize(pointIds, xs, ys);
    }

    //--- locations --------------------------------------------

    @Override
    public int nextLocationId() {
        return pointManager.nextPointId();
    }

    @Override
    public boolean setLocation(int loc, double lat, double lon) {
        return pointManager.setPoint(loc, Calculations.degreeToInt(lon), Calculations.degreeToInt(lat));
    }

    @Override
    public int addLocation(double lat, double lon) {
        return addLocation(lat, lon, null, .0);
    }

    @Override
    public int[] addLocations(double... latlon) {
        int[] res = new int[latlon.length >> 1];
        for (int i = 0; i < res.length; i++) {
            res[i] = addLocation(latlon[2 * i], latlon[2 * i + 1]);
        }
        return res;
    }

    /**
     * @return the new id, or the negated id of the location already at lat, lon
     */
    @Override
    public int addLocation(double lat, double lon, PointType type, double radius) {
        int loc = findLocation(lat, lon);
        if (loc != NULL_MARKER) {
            return -loc;
        }
        loc = nextLocationId();
        setLocation(loc, lat, lon);
        setLocationType(loc, type);
        setLocationRadius(loc, radius);
        return loc;
    }

    @Override
    public int addLocation(LOC feature) {
        return addLocation(feature, null, .0);
    }

    @Override
    public int addLocation(LOC feature, double radius) {
        return addLocation(feature, null, radius);
    }

    @Override
    public int addLocation(LOC feature, PointType type) {
        return addLocation(feature, type, .0);
    }

    /**
     * @return the new id, or the negated id of the location already at the feature's position
     */
    @Override
    public int addLocation(LOC feature, PointType type, double radius) {
        int loc = findLocation(feature.lat(), feature.lon());
        if (loc != NULL_MARKER) {
            return -loc;
        }
        loc = nextLocationId();
        setLocation(loc, feature.lat(), feature.lon());
        setBasicLocationFeature(feature);
        setLocationType(loc, type);
        setLocationRadius(loc, radius);
        return loc;
    }

    @Override
    public int findLocation(double lat, double lon) {
        return pointManager.findPoint(Calculations.degreeToInt(lon), Calculations.degreeToInt(lat));
    }

    /**
     * @param radius in degrees
     */
    @Override
    public int[] findLocations(double lat, double lon, double radius) {
        return pointManager.findPoints(Calculations.degreeToInt(lon), Calculations.degreeToInt(lat),
                                       Calculations.degreeToInt(radius));
    }

    @Override
    public int[] findLocations(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
        return pointManager.findPoints(Calculations.degreeToInt(minLongitude), Calculations.degreeToInt(minLatitude),
                                       Calculations.degreeToInt(maxLongitude), Calculations.degreeToInt(maxLatitude));
    }

    /**
     * Stores the feature under the id of its coordinates; the views are not told.
     */
    protected void setBasicLocationFeature(L feature) {
        pointManager.setPointFeature(findLocation(feature.lat(), feature.lon()), feature);
    }

    @Override
    public LOC locationFeature(int loc) {
        L feature = pointManager.pointFeature(loc);
        return locationFeatureClass.isInstance(feature) ? locationFeatureClass.cast(feature) : null;
    }

    /**
     * The coordinates of a stored basic location are exact; otherwise they come from the ints.
     */
    @Override
    public void locationBasicValues(int loc, double[] values) {
        L feature = pointManager.pointFeature(loc);
        if (feature != null) {
            values[0] = feature.lat();
            values[1] = feature.lon();
        } else {
            int[] xy = new int[2];
            pointManager.pointBasicValues(loc, xy);
            values[0] = Calculations.intToDegree(xy[1]);
            values[1] = Calculations.intToDegree(xy[0]);
        }
    }

    @Override
    public PointType locationType(int loc) {
        return typeOf(pointManager.pointType(loc));
    }

    @Override
    public PointType setLocationType(int loc, PointType pointType) {
        PointType old = locationType(loc);
        pointManager.setPointType(loc, typeCode(pointType));
        return old;
    }

    @Override
    public double locationRadius(int loc) {
        return pointManager.pointRadius(loc) / 100.0;
    }

    @Override
    public double setLocationRadius(int loc, double radius) {
        double old = locationRadius(loc);
        pointManager.setPointRadius(loc, (int) Math.round(radius * 100.0));
        return old;
    }

    @Override
    public PointManager.RemoveResult removeLocation(int loc) {
        return pointManager.removePoint(loc);
    }

    @Override
    public PointManager.RemoveResult[] removeLocations(int... locs) {
        PointManager.RemoveResult[] res = new PointManager.RemoveResult[locs.length];
        for (int i = 0; i < locs.length; i++) {
            res[i] = removeLocation(locs[i]);
        }
        return res;
    }

    @Override
    public int locationCount(int[] locations) {
        return pointManager.pointCount(locations);
    }

    /**
     * Counts only the features of type LOC.
     */
    @Override
    public int locationFeatureCount(int[] locations, LOC[] features) {
        int all = pointManager.pointFeatureCount(null, null);
        int[] ids = new int[all];
        L[] stored = ArrayUtil.emptyArrayFor(basicLocationClass, all);
        pointManager.pointFeatureCount(ids, stored);
        int cnt = 0;
        for (int i = 0; i < all; i++) {
            if (locationFeatureClass.isInstance(stored[i])) {
                if (locations != null && cnt < locations.length) {
                    locations[cnt] = ids[i];
                }
                if (features != null && cnt < features.length) {
                    features[cnt] = locationFeatureClass.cast(stored[i]);
                }
                cnt++;
            }
        }
        return cnt;
    }

    @Override
    public int locationRadiusCount(int[] locations, double[] result) {
        int[] radii = result == null ? null : new int[result.length];
        int cnt = pointManager.pointRadiusCount(locations, radii);
        for (int i = Math.min(cnt, radii == null ? 0 : radii.length) - 1; i >= 0; i--) {
            result[i] = radii[i] / 100.0;
        }
        return cnt;
    }

    @Override
    public int locationTypeCount(int[] locations, PointType[] result) {
        int[] types = result == null ? null : new int[result.length];
        int cnt = pointManager.pointTypeCount(locations, types);
        for (int i = Math.min(cnt, types == null ? 0 : types.length) - 1; i >= 0; i--) {
            result[i] = typeOf(types[i]);
        }
        return cnt;
    }

    //--- lines --------------------------------------------

    /**
     * New lines are hidden.
     *
     * @return the id of the new line, or of the line that already has these locations
     */
    @Override
    public int addLine(int... locs) {
        int line = pointManager.findLine(locs);
        if (line == NULL_MARKER) {
            line = pointManager.nextLineId();
            pointManager.setLine(line, locs);
        }
        return line;
    }

    @Override
    public boolean addLineFeature(int line, LINE pathFeature) {
        return pointManager.addLineFeature(line, pathFeature);
    }

    @Override
    public LINE lineFeature(int line) {
        return pointManager.lineFeature(line);
    }

    @Override
    public void setLineFeature(int line, LINE pathFeature) {
        pointManager.setLineFeature(line, pathFeature);
    }

    @Override
    public void setLineVisibility(int line, boolean visible) {
        setLinesVisibility(visible, line);
    }

    @Override
    public void setLinesVisibility(boolean visible, int... lines) {
        for (int line : lines) {
            if (visible && visibleLines.isOutside(line)) {
                visibleLines.addRange(line, line);
            } else if (!visible && visibleLines.isInside(line)) {
                visibleLines.removeRange(line, line);
            }
        }
    }

    @Override
    public boolean shouldLineBeVisible(int line) {
        return visibleLines.isInside(line);
    }

    @Override
    public double displayLine(int line) {
        return displayLines(line);
    }

    /**
     * The locations that go with the line are removed from the views here.
     *
     * @return the number of locations removed with the line
     */
    @Override
    public int removeLine(int line) {
        int cnt = pointManager.linePointCount(line);
        int[] locs = new int[cnt];
        int[][] xys = new int[cnt][2];
        for (int i = 0; i < cnt; i++) {
            locs[i] = pointManager.linePoint(line, i + 1);
            pointManager.pointBasicValues(locs[i], xys[i]);
        }
        int removed = pointManager.removeLine(line);
        setLinesVisibility(false, line);
        for (int i = 0; removed > 0 && i < cnt; i++) {
            if (pointManager.findPoint(xys[i][0], xys[i][1]) != locs[i]) {
                updateMapViewsForLocation(locs[i], true);
            }
        }
        return removed;
    }

    @Override
    public void clearLines() {
        int[] lines = new int[lineCount(null)];
        lineCount(lines);
        for (int line : lines) {
            removeLine(line);
        }
    }

    @Override
    public int lineCount(int[] lines) {
        return pointManager.lineCount(lines);
    }

    @Override
    public int lineLocationsCount(int line) {
        return pointManager.linePointCount(line);
    }

    /**
     * @param i 1-based
     */
    @Override
    public int lineLocation(int line, int i) {
        return pointManager.linePoint(line, i);
    }

    @Override
    public int[] findLinesOf(int loc) {
        return loc == NULL_MARKER ? ArrayUtil.EMPTY_INT_ARRAY : pointManager.findLinesOf(loc);
    }

    //--- center and zoom --------------------------------------------

    @Override
    public double[] currentBounds(double[] bounds) {
        return activeView == null ? bounds : activeView.currentBounds(bounds);
    }

    @Override
    public int currentCenter(double[] center) {
        center[0] = centerLatitude;
        center[1] = centerLongitude;
        return findLocation(centerLatitude, centerLongitude);
    }

    /**
     * Kept and passed on to the views; the active view's result becomes the current zoom.
     */
    @Override
    public double center(double lat, double lon, double zoom) {
        centerLatitude = lat;
        centerLongitude = lon;
        if (zoom >= 0) {
            this.zoom = zoom;
        }
        for (V view : views) {
            double res = view.center(lat, lon, zoom);
            if (view == activeView && res >= 0) {
                this.zoom = res;
            }
        }
        return currentZoom();
    }

    @Override
    public double zoom(double zoom) {
        if (zoom >= 0) {
            this.zoom = zoom;
        }
        for (V view : views) {
            double res = view.zoom(zoom);
            if (view == activeView && res >= 0) {
                this.zoom = res;
            }
        }
        return currentZoom();
    }

    /**
     * While no zoom is known, that of the active view.
     */
    @Override
    public double currentZoom() {
        return zoom < 0 && activeView != null ? activeView.currentZoom() : zoom;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        views = new ArrayList<>();
    }

    private static int typeCode(PointType type) {
        return type == null ? 0 : type.ordinal() + 1;
    }

    private static PointType typeOf(int code) {
        return code == 0 ? null : PointType.values()[code - 1];
    }
}
