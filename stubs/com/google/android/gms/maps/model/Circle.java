/* Stand-in for Google Maps (play-services-maps): plain code for the members this app calls. */
package com.google.android.gms.maps.model;

import android.view.View;

/**
 * Each change redraws the map view that holds the circle. The radius is in meters, the stroke
 * width in screen pixels.
 */
public final class Circle {

    private final View view;
    private LatLng center;
    private double radius;
    private final int fillColor, strokeColor;
    private float strokeWidth = 10;
    private boolean visible = true;

    public Circle(CircleOptions options, View view) {
        this.view = view;
        center = options.center;
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        view.invalidate();
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        view.invalidate();
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
        view.invalidate();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        view.invalidate();
    }
}
