package lorrelio.com.appburjassot.models.Places;

import java.util.ArrayList;

/**
 * Answer of the places service: the list under the key "places".
 */
public class Places {
    /**
     * There is no default, so this is null when the answer has no "places" key.
     */
    private ArrayList<Place> places;

    public ArrayList<Place> getPlaces() {
        return places;
    }
}
