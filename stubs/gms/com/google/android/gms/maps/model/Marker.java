// Stand-in for Google Play services' maps API (absent here): a marker held in the map's memory.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> onMap;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean infoWindowShown;

    public Marker(List<Marker> onMap, MarkerOptions options) {
        this.onMap = onMap;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    /**
     * Visibility is ignored here, while Google Maps' Marker stops drawing a marker set to
     * invisible.
     */
    public void setVisible(boolean visible) { }
    public boolean isInfoWindowShown() { return infoWindowShown; }
    public void showInfoWindow() { infoWindowShown = true; }

    public void remove() {
        onMap.remove(this);
    }
}
