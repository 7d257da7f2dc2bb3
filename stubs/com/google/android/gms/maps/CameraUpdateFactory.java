/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdateFactory: Play services are not
 * served by any registry here.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Makes camera moves.
 */
public class CameraUpdateFactory {

    /**
     * A move that centres the given point at the given zoom level.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
