/*
 * Stand-in for Google Maps' com.google.android.gms.maps.OnMapReadyCallback: Play services are not
 * served by any registry here.
 */
package com.google.android.gms.maps;

/**
 * Called on the main thread once the map of a SupportMapFragment can be used.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
