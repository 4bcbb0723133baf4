/* Stand-in for Google Maps (play-services-maps): plain code for the members this app calls. */
package com.google.android.gms.maps.model;

import android.graphics.Color;
import android.view.View;

import java.util.List;

/**
 * Each change redraws the map view that holds the line; remove() takes it out of the map's lines.
 * The width is in screen pixels.
 */
public final class Polyline {

    private final View view;
    private final List<Polyline> lines;
    private final List<LatLng> points;
    private int color = Color.BLACK;
    private float width = 10;
    private boolean visible = true, clickable;
    private Object tag;

    public Polyline(PolylineOptions options, View view, List<Polyline> lines) {
        this.view = view;
        this.lines = lines;
        points = options.points;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        view.invalidate();
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
        view.invalidate();
    }

    /**
     * Lines are drawn straight on the map either way.
     */
    public void setGeodesic(boolean geodesic) {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        view.invalidate();
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        lines.remove(this);
        view.invalidate();
    }
}
