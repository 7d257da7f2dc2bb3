package lorrelio.com.appburjassot.models.Events;

import java.util.ArrayList;

/**
 * Answer of the events service: the list under the key "events".
 */
public class Events {
    /**
     * There is no default, so this is null when the answer has no "events" key.
     */
    private ArrayList<Event> events;

    public ArrayList<Event> getEvents() {
        return events;
    }
}
