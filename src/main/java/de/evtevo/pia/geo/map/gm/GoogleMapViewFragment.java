/*
 * Shows a Google map inside a fragment and implements the base MapViewFragment's drawing hooks
 * with Google markers, circles and polylines. onAttach builds the MapView once, and its GoogleMap
 * arrives later through getMapAsync. Until the map arrives, map is null, readyForSynchronize
 * records a pending request, and the async callback runs it. onCreateView puts the MapView into
 * the layout's mapview_root, and the lifecycle methods forward every call to it. Hidden markers
 * and circles are pooled for reuse, while lines are removed outright. Inner listeners report
 * camera moves and marker, map and line clicks back to the base class.
 */
package de.evtevo.pia.geo.map.gm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.evtevo.jm.common.text.TextUtil;
import de.evtevo.jm.geo.Location;
import de.evtevo.jm.geo.LocationInfo;
import de.evtevo.jm.geo.LocationPath;
import de.evtevo.jm.geo.Shape;
import de.evtevo.jm.geo.map.MapProvider;
import de.evtevo.jm.geo.map.MapType;
import de.evtevo.jm.geo.map.PointType;
import de.evtevo.pia.R;
import de.evtevo.pia.geo.map.MapViewFragment;

import java.util.HashSet;
import java.util.Set;

/**
 * Some people call a fragment showing a map a "view".
 * Use with care, because this is NOT (!) a common View in Android.
 */
public class GoogleMapViewFragment 
        extends MapViewFragment<LocationInfo, LatLng, 
                                Marker, Circle, Polyline, LocationPath> {
    
    
    private static final Class<GoogleMapViewFragment> CL = GoogleMapViewFragment.class; 
    private static final String TAG = CL.getSimpleName();

    /**
     * Used by changeCircle to turn a radius given in degrees of longitude into metres.
     */
    private static final Shape EARTH_SHAPE 
                                    = de.evtevo.jm.geo.Calculations.EARTH_SPHERE_WGS84;
    private static final MapProvider MAP_PROVIDER = MapProvider.GM;
    
    /**
     * Google's supported types; setMapType and googleMapTypeFor reject anything outside this set.
     */
    private static final Set<MapType> SUPPORTED_TYPES = 
                                                MAP_PROVIDER.supportedTypes(); 

    /**
     * Same blue (hue 220, saturation 0.6, full value) at alpha 64 of 255 for circle outlines and
     * 32 for circle fills.
     */
    private static final int BLUE_TR_64 
                                = Color.HSVToColor(64, new float[] {220, .6f, 1});
    private static final int BLUE_TR_32 
                                = Color.HSVToColor(32, new float[] {220, .6f, 1});
    private static final int GREEN_DARK = Color.argb(255, 52, 124, 54); 
    
    /**
     * Translates a library MapType to a GoogleMap constant, throwing first for types outside
     * SUPPORTED_TYPES. MAP_TYPE_NONE is returned only for a supported type that has no case here.
     */
    private static int googleMapTypeFor(MapType type) {
        if (!SUPPORTED_TYPES.contains(type)) {
            final String exTx = type + " is none of " + TAG 
                                            + "'s supported types: " 
                                            + SUPPORTED_TYPES;
            throw new IllegalArgumentException(exTx);
        }
        int result;
        switch (type) {
            case COMMON: 
                result = GoogleMap.MAP_TYPE_NORMAL;
                break;
            case SATELLITE:
                result = GoogleMap.MAP_TYPE_SATELLITE;
                break;
            case SATELLITE_PLUS:
                result = GoogleMap.MAP_TYPE_HYBRID;
                break;
            case TOPOGRAPHY:
                result = GoogleMap.MAP_TYPE_TERRAIN;
                break;
            default:
                result = GoogleMap.MAP_TYPE_NONE;
        }
        return result;
    }

    
    /**
     * Set in onCreateView. A non-null value tells the map callback that the view exists, and
     * MarkerPopup needs it to inflate its layout.
     */
    private LayoutInflater inflater;
    /**
     * Null until getMapAsync delivers the map; checkState guards the methods that cannot work
     * without it.
     */
    private GoogleMap map;
    /**
     * Collects settings before the map exists; the MapView is built from it, and setMapType writes
     * here while map is null.
     */
    private GoogleMapOptions mapOptions = new GoogleMapOptions();
    private MapView mapView;
    /**
     * True when a synchronization was refused because the map was missing; the map callback clears
     * it and runs the synchronization.
     */
    private boolean synchronizeRequested;
    private Marker selectedMarker;
    /**
     * Hidden markers and circles waiting to be reused by markerFor and circleFor.
     */
    private Set<Marker> markerPool;
    private Set<Circle> circlePool;

    
    
    /**
     * Public no-argument constructor 
     */
    public GoogleMapViewFragment() {
        super(MAP_PROVIDER, 
                LatLng.class, Marker.class, 
                Circle.class, Polyline.class);
        // Starts as a normal map with zoom controls and the zoom, tilt and rotate gestures turned
        // off.
        mapOptions.mapType(googleMapTypeFor(MapType.COMMON));
        mapOptions.zoomControlsEnabled(false);
        mapOptions.zoomGesturesEnabled(false);
        mapOptions.tiltGesturesEnabled(false);
        mapOptions.rotateGesturesEnabled(false);
        synchronizeRequested = false;
        markerPool = new HashSet<>();
        circlePool = new HashSet<>();
    }



    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Only the first attach builds the MapView; a later attach keeps the existing view and its
        // map.
        if (mapView == null) {
            mapView = new MapView(activity, mapOptions);
            mapView.getMapAsync(googleMap -> {
                map = googleMap;
                map.setOnCameraMoveListener(new CameraListener());
                map.setOnMarkerClickListener(new MarkerClickListener());
                map.setOnMapClickListener(new MapClickListener());
                map.setOnPolylineClickListener(new LineClickListener());
                // The popup and the start zoom need the view. If it is not created yet,
                // onCreateView sets both instead.
                if (inflater != null) {
                    map.setInfoWindowAdapter(new MarkerPopup());
                    map.moveCamera(
                            CameraUpdateFactory.zoomTo((float) startZoom()));
                }
                // Catches up on a synchronization that readyForSynchronize turned down before the
                // map was ready.
                if (synchronizeRequested) {
                    synchronizeRequested = false;
                    synchronizeWithMapViewManager();
                }
            });
        }
    }
    

    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, 
                             @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept for MarkerPopup, which inflates its layout with this inflater.
        this.inflater = inflater;
        final View view = super.onCreateView(inflater, container, 
                                                    savedInstanceState);
        // A recreated view is the one built before, which still holds the map view.
        if (view != null && mapView != null && mapView.getParent() == null) {
            // The cast assumes the layout from super holds a ViewGroup with id mapview_root. Index
            // 0 puts the map behind that group's other children.
            final ViewGroup root = (ViewGroup) 
                            view.findViewById(R.id.mapview_root);
            root.addView(mapView, 0);
            // MapView needs each lifecycle call forwarded to it. Start and resume are forwarded
            // after super, pause and stop before it, so they mirror each other.
            mapView.onCreate(savedInstanceState);
            // When the map arrived before the view existed, the callback skipped the popup and
            // start zoom because inflater was null, so they are set here.
            if (map != null) {
                map.setInfoWindowAdapter(new MarkerPopup());
                map.moveCamera(
                        CameraUpdateFactory.zoomTo((float) startZoom()));
            }
        }
        return view;
    }
    
    
    
    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null)
            mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.onResume();
    }

    @Override
    public void onPause() {
        if (mapView != null)
            mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mapView != null)
            mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // super releases the markers and circles first, while the map is still alive.
        super.onDestroy();
        if (mapView != null)
            mapView.onDestroy();
    }


    @Override
    public void onLowMemory() {
        if (mapView != null)
            mapView.onLowMemory();
        super.onLowMemory();
    }



    /**
     * Only empties the pools; the hidden markers and circles in them are not removed from the map
     * here.
     */
    @Override
    protected void clearInternalResources() {
        markerPool.clear();
        circlePool.clear();
    }


    
    @Override
    public void setMapType(MapType type) {
        // A null type is ignored and an unsupported one throws. The type goes to the live map if
        // there is one, otherwise into the options used to build it.
        if (type != null) {
            if (!SUPPORTED_TYPES.contains(type)) {
                final String exTx = type + " is none of " + TAG 
                                                + "'s supported types: " 
                                                + SUPPORTED_TYPES;
                throw new IllegalArgumentException(exTx);
            }
            if (map != null)
                map.setMapType(googleMapTypeFor(type));
            else
                mapOptions.mapType(googleMapTypeFor(type));
        }

    }

    
    
    
    /* *************************************************
     * helper for implementations
     */

    @Override
    protected boolean readyForSynchronize() {
        // Example: called before the map exists, this returns false and sets the flag, and the map
        // callback later calls synchronizeWithMapViewManager. Once the map exists it returns true
        // and clears the flag.
        final boolean result = map != null;
        synchronizeRequested = !result;
        return result;
    }

    
    @Override
    protected LatLng pointFor(double latitude, double longitude) {
        return new LatLng(latitude, longitude);
    }


    @Override
    protected Marker markerFor(LatLng center, Location location, 
                                        PointType pointType) {
        final Marker marker;
        // Takes any pooled marker (HashSet order is arbitrary), then moves and shows it. Without a
        // pooled marker a new one is added, which requires map to be non-null.
        if (markerPool.size() > 0) {
            marker = markerPool.iterator().next();
            markerPool.remove(marker);
            marker.setVisible(true);
            marker.setPosition(center);
        } else {
            final MarkerOptions options = (new MarkerOptions()).position(center);
            marker = map.addMarker(options);
            marker.setDraggable(false);
        }
        // Icon, anchor, title and snippet are reset on every call, so a reused marker keeps
        // nothing from its previous use.
        final float[] anchor = new float[2];
        // markerBitmapFor fills anchor with the icon's anchor as fractions of its size.
        final Bitmap icon = markerBitmapFor(pointType, anchor);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
        marker.setAnchor(anchor[0], anchor[1]);
        // These defaults stay when location is not a LocationInfo, and they are also given to
        // TextUtil.normalize as its second argument.
        String name = "location", description = "info";
        if (location instanceof LocationInfo) {
            final LocationInfo locationInfo = (LocationInfo) location;
            name = TextUtil.normalize(locationInfo.name(), "location");
            description = TextUtil.normalize(locationInfo.description(), "info");
        }
        marker.setTitle(name);
        marker.setSnippet(description);
        return marker;
    }


    @Override
    protected void recycleMarker(Marker marker) {
        // Hidden, not removed, so that markerFor can bring it back. A line point has no marker.
        if (marker == null)
            return;
        // The hidden marker keeps its icon and texts until markerFor overwrites them.
        marker.setVisible(false);
        markerPool.add(marker);
    }
    
    

    @Override
    protected Circle circleFor(LatLng center, double radius) {
        final Circle circle;
        // A pooled circle keeps the colours it was created with; only new circles get colours set
        // here.
        if (circlePool.size() > 0) {
            circle = circlePool.iterator().next();
            circlePool.remove(circle);
            circle.setVisible(true);
            circle.setCenter(center);
        } else {
            final int fillColor = BLUE_TR_32;
            final int strokeColor = BLUE_TR_64;
            final CircleOptions options = (new CircleOptions()).center(center)
                                        .fillColor(fillColor)
                                        .strokeColor(strokeColor);
            circle = map.addCircle(options);
        }
        // Must come after the center is set, because changeCircle measures from
        // circle.getCenter().
        changeCircle(circle, radius);  
        return circle;
    }
    
    

    @Override
    protected void changeCircle(Circle circle, double radius) {
        // Negative radii become 0. The radius is measured along the circle's own latitude, so the
        // same value gives a smaller circle further from the equator. Example: 0.01 degrees is
        // roughly 1.1 km at the equator and roughly 0.56 km at latitude 60.
        radius = radius < 0 ? 0 : radius;
        final LatLng center = circle.getCenter();
        final double distance = EARTH_SHAPE.distanceOf(center.latitude, 
                                                center.longitude,
                                                center.latitude, 
                                                center.longitude + radius);
        circle.setRadius(distance);
        // The stroke is a fifth of the metre radius, capped at 5. Example: 10 m gives width 2, and
        // any radius of 25 m or more gives 5.
        circle.setStrokeWidth(Math.min((float) distance / 5, 5));
    }


    @Override
    protected void recycleCircle(Circle circle) {
        // Unlike recycleMarker, this has no null guard, so circle must be non-null.
        circle.setVisible(false);
        circlePool.add(circle);
    }

    
    
    
    @Override
    protected Polyline lineFor(int index, LatLng... points) {
        final Polyline result;
        // Fewer than two points gives null and adds nothing to the map.
        if (points != null && points.length > 1) {
            final PolylineOptions options = (new PolylineOptions()).add(points);
            result = map.addPolyline(options);
            result.setClickable(true);
            // The index travels as the tag, so LineClickListener can pass it to onLineClick.
            result.setTag(index);
            result.setGeodesic(false);
            result.setWidth(3f);
            result.setColor(GREEN_DARK);
        } else
            result = null;
        return result;
    }


    @Override
    protected void changeLineVisibility(Polyline line, boolean visible) {
        line.setVisible(visible);
    }


    @Override
    protected void recycleLine(Polyline polyLine) {
        // Lines are not pooled; the tag is cleared and the polyline is taken off the map.
        polyLine.setTag(null);
        polyLine.remove();
    }




    
    
    /* *************************************************
     * zoom & center
     */

    
    @Override
    protected double centerZoom(double latitude, double longitude, double zoom) {
        return centerZoom(pointFor(latitude, longitude), zoom);
    }

    @Override
    protected double centerZoom(LatLng center, double zoom) {
        // Throws IllegalStateException before the map exists. A negative zoom only recenters and
        // keeps the current zoom.
        checkState();
        if (zoom < 0)
            map.moveCamera(CameraUpdateFactory.newLatLng(center));
        else
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 
                                                             (float) zoom));
        // Reports the zoom the camera actually has after the move, which may differ from the
        // requested value.
        return currentZoom();
    }

    
    

    @Override
    public double currentZoom() {
        // -1 stands for "no map yet" and matches the negative "keep zoom" convention of zoomTo and
        // centerZoom.
        return map == null ? -1 : map.getCameraPosition().zoom;
    }

    @Override
    public double zoomTo(double zoom) {
        checkState();
        // Example: zoomTo(-1) moves nothing and returns -1, but still throws when the map is
        // missing.
        if (zoom >= 0) {
            map.moveCamera(CameraUpdateFactory.zoomTo((float) zoom));
            zoom = currentZoom();
        }
        return zoom;
    }




    @Override
    public double[] currentBounds(double[] bounds) {
        // Reuses the caller's array when it has at least four slots and otherwise allocates one.
        // Order is north, south, east, west latitude and longitude, all 0 without a map.
        if (bounds == null || bounds.length < 4)
            bounds = new double[4];
        if (map == null)
            for (int i = 0; i < 4; i++)
                bounds[i] = 0;
        else {
            final LatLngBounds latLngBounds = map.getProjection()
                    .getVisibleRegion().latLngBounds;
            bounds[0] = latLngBounds.northeast.latitude;
            bounds[1] = latLngBounds.southwest.latitude;
            bounds[2] = latLngBounds.northeast.longitude;
            bounds[3] = latLngBounds.southwest.longitude;
        }
        return bounds;
    }
    
    
    

    

    
    private void checkState() {
        if (map == null)
            throw new IllegalStateException("Google Map not (yet) available");
    }

    
    
    
    /* *************************************************
     * listeners
     */

    private class CameraListener 
                  implements GoogleMap.OnCameraIdleListener, 
                             GoogleMap.OnCameraMoveListener {
        
        /**
         * shouldListenIdle marks that a move happened since the last idle; lastKnownLocation is
         * the last center passed to currentCenter.
         */
        private boolean shouldListenIdle;
        private LatLng lastKnownLocation;
        
        @Override
        public void onCameraMove() {
            // The idle listener is attached only once the camera moves.
            shouldListenIdle = true;
            map.setOnCameraIdleListener(this);
        }

        @Override
        public void onCameraIdle() {
            final LatLngBounds bounds = map.getProjection()
                                            .getVisibleRegion().latLngBounds;
            final LatLng center = bounds.getCenter();
            // An unchanged center clears the flag on the first idle after a move and detaches the
            // listener on the next one. A changed center is reported through currentCenter, and
            // the listener stays attached.
            if (center.equals(lastKnownLocation))
                if (shouldListenIdle)
                    shouldListenIdle = false; // 'OnMove' without real location change
                else
                    map.setOnCameraIdleListener(null);
            else {
                lastKnownLocation = center;
                currentCenter(center.latitude, center.longitude);
            }
        }
        
    }
    
    // =================================================


    private class MarkerClickListener 
                  implements GoogleMap.OnMarkerClickListener {
    
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Clicking the selected marker again deselects it and clears the info text. Clicking
            // another marker switches the selection and reports its position.
            final boolean alreadySelected = selectedMarker != null 
                                        && selectedMarker.equals(marker);
            if (selectedMarker != null)
                selectedMarker.hideInfoWindow();
            if (alreadySelected) {
                selectedMarker = null;
                setInfoText("");
            } else {
                selectedMarker = marker;
                selectedMarker.showInfoWindow();
                final LatLng pos = selectedMarker.getPosition();
                onLocationClick(pos.latitude, pos.longitude, false);
            }
            // True consumes the click, so the map's default marker handling does not run.
            return true;
        }
        
    }


    
    // =================================================
    
    private class MapClickListener 
                  implements GoogleMap.OnMapClickListener {
    
        @Override
        public void onMapClick(LatLng point) {
            // A click on the map outside markers drops any selection and clears the info text.
            if (selectedMarker != null) {
                selectedMarker.hideInfoWindow();
                selectedMarker = null;
            }
            setInfoText("");
        }
        
    }

    
    // =================================================
    
    private class LineClickListener 
                  implements GoogleMap.OnPolylineClickListener {
    
        @Override
        public void onPolylineClick(Polyline line) {
            final Object tag = line.getTag();
            // Only polylines tagged by lineFor report a click; recycled lines have their tag
            // cleared.
            if (tag instanceof Integer)
                onLineClick((Integer) tag);
        }
        
    }

    
    
    /* *************************************************
     * marker popup
     */
    
    private class MarkerPopup implements GoogleMap.InfoWindowAdapter {

        /**
         * Supplies the whole window from the marker_popup layout. Null, returned while there is no
         * inflater, makes the map fall back to getInfoContents and its default window.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            final View result;
            if (inflater == null)
                result = null;
            else {
                result = inflater.inflate(R.layout.marker_popup, null);
                final TextView text = (TextView) result
                        .findViewById(R.id.marker_text);
                text.setText(marker.getTitle());
                final TextView snippet = (TextView) result
                        .findViewById(R.id.marker_snippet);
                snippet.setText(marker.getSnippet());
            }
            return result;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
        
    }

    
    
}
