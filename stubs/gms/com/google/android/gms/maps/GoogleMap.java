// Stand-in for Google Play services' maps API (absent here): a map kept in memory: camera, markers, lines, listeners
// and settings. A camera move calls the camera-idle listener; the map's view shows the markers' icons, and a snapshot
// draws that view. What a user does on a map reaches the app through the listeners it set.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final Fragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapLongClickListener onMapLongClickListener;

    GoogleMap(Fragment fragment) {
        this.fragment = fragment;
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public List<Marker> getMarkers() { return markers; }
    public List<Polyline> getPolylines() { return polylines; }
    public CameraPosition getCameraPosition() { return cameraPosition; }
    public Projection getProjection() { return new Projection(cameraPosition); }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.move.from(cameraPosition);
        // The idle listener runs at once inside this call, and animateCamera below makes the same
        // instant jump. Google Maps instead animates the camera and calls the idle listener only
        // after the camera stops.
        if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void snapshot(SnapshotReadyCallback callback) {
        View view = fragment.requireView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        new Handler(Looper.getMainLooper()).post(() -> callback.onSnapshotReady(bitmap));
    }

    /** Draws each marker's icon above its place in the visible region, stretched over the view. */
    void drawMarkers(Canvas canvas, int width, int height) {
        LatLngBounds box = getProjection().getVisibleRegion().latLngBounds;
        for (Marker marker : markers) {
            if (marker.getIcon() == null) continue;
            Bitmap icon = marker.getIcon().bitmap;
            LatLng p = marker.getPosition();
            double x = (p.longitude - box.southwest.longitude) / (box.northeast.longitude - box.southwest.longitude) * width;
            double y = (box.northeast.latitude - p.latitude) / (box.northeast.latitude - box.southwest.latitude) * height;
            canvas.drawBitmap(icon, (float) x - icon.getWidth() / 2f, (float) y - icon.getHeight(), null);
        }
    }

    public OnMarkerClickListener getOnMarkerClickListener() { return onMarkerClickListener; }
    public OnInfoWindowClickListener getOnInfoWindowClickListener() { return onInfoWindowClickListener; }
    public OnMapLongClickListener getOnMapLongClickListener() { return onMapLongClickListener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { onCameraIdleListener = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClickListener = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { onInfoWindowClickListener = listener; }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { onMapLongClickListener = listener; }
    /**
     * These three setters ignore their argument here, while Google Maps uses them for info-window
     * long clicks, marker drags and custom info windows.
     */
    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) { }
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        android.view.View getInfoWindow(Marker marker);
        android.view.View getInfoContents(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
