/* Stand-in for Google Maps (play-services-maps): plain code for the members this app calls. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolylineOptions {

    final List<LatLng> points = new ArrayList<>();

    public PolylineOptions add(LatLng... points) {
        Collections.addAll(this.points, points);
        return this;
    }
}
