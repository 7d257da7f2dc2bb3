/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.LatLng: Play services are not served
 * by any registry here.
 */
package com.google.android.gms.maps.model;

/**
 * A point on the earth, in degrees.
 */
public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // No clamping or wrapping, unlike Google Maps' LatLng.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
