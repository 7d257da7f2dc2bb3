package lorrelio.com.appburjassot.utils;

/**
 * Makes the HTML bodies sent by the server fit a WebView of any screen.
 */
public class HTML {

    /**
     * Wraps a body in a whole UTF-8 page laid out for the given width, whose images, videos and
     * tables never grow wider than the page.
     * @param html body sent by the server; null gives an empty page
     * @param width width in dp the page is laid out for
     * @return the page
     */
    public static String getCleanHTML(String html, int width) {
        if (html == null) {
            html = "";
        }
        // The viewport lays the page out at the caller's width in dp. The !important rules
        // override inline widths, so an image 1200 wide shrinks to the page. The body is inserted
        // unchanged.
        return "<html><head>"
                + "<meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=" + width + ", initial-scale=1\">"
                + "<style>"
                + "body{margin:0;padding:0;word-wrap:break-word;}"
                + "img{max-width:100% !important;height:auto !important;}"
                + "iframe,video,table{max-width:100% !important;}"
                + "</style>"
                + "</head><body>" + html + "</body></html>";
    }
}
