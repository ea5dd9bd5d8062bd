// Stand-in for Google Play services' maps API (absent here): what a new line shows.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color = 0xff000000;

    public PolylineOptions add(LatLng... points) {
        Collections.addAll(this.points, points);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) this.points.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /**
     * These ignore their argument, while the real Maps API stores width, caps and joint type.
     */
    public PolylineOptions width(float width) { return this; }
    public PolylineOptions startCap(Cap cap) { return this; }
    public PolylineOptions endCap(Cap cap) { return this; }
    public PolylineOptions jointType(int jointType) { return this; }
}
