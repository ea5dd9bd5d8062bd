// Stand-in for Google Play services' maps API (absent here): how line segments join.
package com.google.android.gms.maps.model;

public final class JointType {
    public static final int ROUND = 2;
}
