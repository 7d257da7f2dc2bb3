/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient:
 * Play services are not served by any registry here. It answers from the platform LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

/**
 * The device location, as the platform LocationManager knows it.
 */
public class FusedLocationProviderClient {

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A completed task with the last known location of the GPS provider, else of the network
     * provider, else null. The caller must hold a location permission.
     */
    public Task<Location> getLastLocation() {
        // GPS wins even when older than the network fix; Play services fuse both.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return Task.forResult(location);
    }
}
