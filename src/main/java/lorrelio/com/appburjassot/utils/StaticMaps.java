package lorrelio.com.appburjassot.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * Builds the addresses of map images on the map image service at AppUtilites.getMapsPath().
 */
public class StaticMaps {

    private static final int ZOOM = 17;
    /**
     * Width x height in pixels of the requested image.
     */
    private static final String SIZE = "600x300";

    /**
     * The URL of a map image centred on the given point, with a marker on it. Locale.ENGLISH
     * keeps a dot as the decimal separator whatever the device locale.
     */
    public String getURLForImageAtPosition(LatLng latLng) {
        // %f prints six decimals, so 39.5096 becomes 39.509600.
        String position = String.format(Locale.ENGLISH, "%f,%f", latLng.latitude, latLng.longitude);
        return AppUtilites.getMapsPath() + "/maps/api/staticmap?center=" + position
                + "&zoom=" + ZOOM + "&size=" + SIZE + "&markers=" + position
                + "&key=" + AppUtilites.maps_web_apikey;
    }
}
