// Stand-in for Google Play services' maps API (absent here): a line's end.
package com.google.android.gms.maps.model;

public class Cap {
}
