// Stand-in for Google Play services' maps API (absent here): a round line end.
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
}
