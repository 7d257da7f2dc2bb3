package lorrelio.com.appburjassot.models.Contents;

import java.util.ArrayList;

/**
 * Answer of the contents service: the contents under "contents" and their categories under
 * "categories".
 */
public class Contents {
    /**
     * Neither list has a default, so each one is null if the answer lacks its key.
     */
    private ArrayList<Content> contents;
    private ArrayList<ContentCategory> categories;

    public ArrayList<Content> getContents() {
        return contents;
    }

    public ArrayList<ContentCategory> getCategories() {
        return categories;
    }
}
