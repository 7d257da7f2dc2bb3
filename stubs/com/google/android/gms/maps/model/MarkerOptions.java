/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.MarkerOptions: Play services are not
 * served by any registry here.
 */
package com.google.android.gms.maps.model;

/**
 * A marker to add to a GoogleMap.
 */
public class MarkerOptions {

    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
