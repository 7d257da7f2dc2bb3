package lorrelio.com.appburjassot.models.Videos;

import java.util.List;

/**
 * Page of a YouTube playlistItems answer: the videos under "items".
 */
public class Videos {
    /**
     * The name must stay "items" to match the key of the answer.
     */
    private List<Item> items;
}
