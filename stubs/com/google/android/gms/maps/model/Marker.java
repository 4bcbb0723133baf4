/* Stand-in for Google Maps (play-services-maps): plain code for the members this app calls. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Each change redraws the map view that holds the marker.
 */
public final class Marker {

    private final View view;
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorU = .5f, anchorV = 1;
    private String title, snippet;
    private boolean visible = true, infoWindowShown;

    public Marker(MarkerOptions options, View view) {
        this.view = view;
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        position = latlng;
        view.invalidate();
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        icon = iconDescriptor;
        view.invalidate();
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        view.invalidate();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        view.invalidate();
    }

    /**
     * Markers are never dragged here.
     */
    public void setDraggable(boolean draggable) {
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        view.invalidate();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        view.invalidate();
    }

    // Not in the Maps API: GoogleMap draws and hit-tests the icon with these.

    public Bitmap getIconBitmap() {
        return icon == null ? null : icon.bitmap;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }
}
