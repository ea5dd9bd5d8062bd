// Stand-in for Google Play services' maps API (absent here): makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(camera -> new CameraPosition(target, camera.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(camera -> new CameraPosition(target, zoom));
    }

    /** Centres the bounds, at the zoom whose 360 / 2^zoom degrees just hold their larger side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude);
        float zoom = (float) Math.max(2, Math.min(21, Math.floor(Math.log(360 / Math.max(span, 1e-6)) / Math.log(2))));
        return new CameraUpdate(camera -> new CameraPosition(bounds.getCenter(), zoom));
    }
}
