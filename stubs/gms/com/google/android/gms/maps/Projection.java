// Stand-in for Google Play services' maps API (absent here): what part of the world the camera shows (360 / 2^zoom degrees wide).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        double half = 180 / Math.pow(2, camera.zoom);
        LatLng c = camera.target;
        return new VisibleRegion(new LatLngBounds(new LatLng(c.latitude - half, c.longitude - half),
                new LatLng(c.latitude + half, c.longitude + half)));
    }
}
