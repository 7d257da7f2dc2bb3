package lorrelio.com.appburjassot.models.Videos;

/**
 * One video of a YouTube playlistItems answer, with the parts of its snippet the list shows.
 */
public class Item {
    /**
     * Field names match the keys of the answer; renaming one leaves it null.
     */
    private Snippet snippet;

    public Snippet getSnippet() {
        return snippet;
    }

    /**
     * Title, publication date (Zulu time) and thumbnails of the video.
     */
    public static class Snippet {
        private String title;
        /**
         * UTC ISO 8601 text; DateUtils.convertFromZuluDateToRelativeDate turns it into a relative
         * text.
         */
        private String publishedAt;
        private Thumbnails thumbnails;

        public String getTitle() {
            return title;
        }

        public String getPublishedAt() {
            return publishedAt;
        }

        public Thumbnails getThumbnails() {
            return thumbnails;
        }
    }

    /**
     * The thumbnail sizes; only the medium one is shown.
     */
    public static class Thumbnails {
        /**
         * Null when the answer has no medium size; getMedium().getUrl() then throws
         * NullPointerException.
         */
        private Thumbnail medium;

        public Thumbnail getMedium() {
            return medium;
        }
    }

    /**
     * Address of one thumbnail image.
     */
    public static class Thumbnail {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
