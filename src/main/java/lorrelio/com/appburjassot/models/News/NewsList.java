package lorrelio.com.appburjassot.models.News;

import java.util.ArrayList;

/**
 * Answer of the news service: the list under the key "news".
 */
public class NewsList {
    /**
     * There is no default, so this is null when the answer has no "news" key.
     */
    private ArrayList<News> news;

    public ArrayList<News> getNews() {
        return news;
    }
}
