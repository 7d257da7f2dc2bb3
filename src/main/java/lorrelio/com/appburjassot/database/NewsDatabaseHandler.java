package lorrelio.com.appburjassot.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import lorrelio.com.appburjassot.models.News.News;

/**
 * Local store for news in the "news" table. Only rows with status 1 are returned by the getters.
 */
public class NewsDatabaseHandler {

    /**
     * Database handler (only 1 per app)
     */
    private static NewsDatabaseHandler instance;
    private DataBase database;

    /**
     * Get database handler instance.
     *
     * @return NewsDatabaseHandler
     */
    public static NewsDatabaseHandler getInstance(Context context) {

        // Check if instance was created
        if (instance == null) instance = new NewsDatabaseHandler(context);

        // Return instance
        return instance;
    }

    /**
     * Private constructor,
     * prevents from instantiating the object from other part of the app.
     */
    private NewsDatabaseHandler(Context context) {
        database = DataBase.getInstance(context);
    }

    /**
     * Clear all news from database
     */
    public void clearNews() {

        // Query
        String query = "DELETE FROM news";

        // Exec query
        database.exec(query);
    }

    /**
     * Create news in database
     *
     * @param news news
     */
    public void insertNewsIntoDatabase(News news) {

        // A failed insert is logged and swallowed, so insertNews carries on with the next item.
        try {
            // Get sql
            String sql = news.toSQL();

            // Insert into database
            database.exec(sql);

        } catch (Exception ex) {

            Log.d("DEBUG", String.valueOf(ex.getMessage()));

        }


    }

    /**
     * Insert news into database
     *
     * @param news news
     */
    public void insertNews(List<News> news) {

        // A null list does nothing. Statuses 0, 2, 3 and 4 remove a stored copy. Any other status
        // updates an existing id or inserts a new one.
        if (news != null) {

            // Iterate news
            for (News n : news) {

                // Check that is visible (not 0, 2, 3 or 4)
                if (n.getStatus() != 0 && n.getStatus() != 2 && n.getStatus() != 3 && n.getStatus() != 4) {

                    // Check if exits on db
                    if (existsNewsInDatabase(n.getId())) {

                        updateNews(n);

                    } else {

                        // Insert news
                        insertNewsIntoDatabase(n);

                    }
                } else {

                    // News not visible, so remove it if exists.
                    if (existsNewsInDatabase(n.getId()))
                        deleteNews(n.getId());

                }

            }
        }
    }

    /**
     * Delete news
     *
     * @param id news
     */
    private void deleteNews(int id) {

        // Query
        String query = "DELETE FROM news WHERE id='" + id + "'";

        // Exec query
        database.exec(query);

    }

    /**
     * Update news information
     *
     * @param n news
     */
    private void updateNews(News n) {

        // Query
        String query = n.toSQLUpdate();

        // Exec query
        database.exec(query);
    }

    /**
     * Check if news was inserted on database.
     *
     * @param id news
     * @return boolean
     */
    private boolean existsNewsInDatabase(int id) {

        // Query
        String query = "SELECT COUNT(*) as mcount FROM news WHERE id='" + id + "'";

        // Exec query
        Cursor c = database.query(query);

        // COUNT(*) always yields one row. The checks only matter if the cursor itself is missing.
        boolean exists = false;

        if (c != null) {

            if (c.moveToFirst())
                exists = c.getInt(0) > 0;

            // Close cursor
            c.close();
        }

        // Return
        return exists;
    }

    /**
     * Get all news from Database
     */
    public ArrayList<News> getAllNews() {

        // List
        ArrayList<News> allNews = new ArrayList<News>();

        // Query
        String query = "SELECT * FROM news WHERE status='1' ORDER BY publish_at DESC";

        // Execute query
        Cursor c = database.query(query);

        // Control empty or nulls
        if (c != null) {

            // Only status 1, newest publish_at first. Indexes 0 to 12 must follow the column order
            // of the news table, with position read as an int at index 10. getNews uses the same
            // mapping.
            if (c.moveToFirst()) {

                do {

                    // Create news
                    News news = new News();

                    // Set attributes
                    news.setId(c.getInt(0));
                    news.setTitleEs(c.getString(1));
                    news.setBodyEs(c.getString(2));
                    news.setTitleCa(c.getString(3));
                    news.setBodyCa(c.getString(4));
                    news.setPublishAt(c.getString(5));
                    news.setCreatedAt(c.getString(6));
                    news.setModifiedAt(c.getString(7));
                    news.setImage(c.getString(8));
                    news.setThumbnail(c.getString(9));
                    news.setPosition(c.getInt(10));
                    news.setPermalink(c.getString(11));
                    news.setStatus(c.getInt(12));

                    // Add news to list
                    allNews.add(news);

                } while (c.moveToNext());

            }

            // Close cursor
            c.close();
        }


        // Return news from database
        return allNews;
    }

    /**
     * Get news
     *
     * @param id news id
     * @return news
     */
    public News getNews(int id) {

        // News instance
        News news = new News();

        // Query
        String query = "SELECT * FROM news WHERE id='" + id + "'  AND status='1' ORDER BY modified_at DESC";

        // Execute query
        Cursor c = database.query(query);

        // Check that the query return a valid news

        if (c != null) {

            // Unlike getEdict and getEvent, this filters on status 1. A missing or hidden id
            // yields an empty News with default fields, not null. If several rows share the id,
            // only the latest modified_at one is read.
            if (c.moveToFirst()) {

                // Set attributes
                news.setId(c.getInt(0));
                news.setTitleEs(c.getString(1));
                news.setBodyEs(c.getString(2));
                news.setTitleCa(c.getString(3));
                news.setBodyCa(c.getString(4));
                news.setPublishAt(c.getString(5));
                news.setCreatedAt(c.getString(6));
                news.setModifiedAt(c.getString(7));
                news.setImage(c.getString(8));
                news.setThumbnail(c.getString(9));
                news.setPosition(c.getInt(10));
                news.setPermalink(c.getString(11));
                news.setStatus(c.getInt(12));

            }

            // Close cursor
            c.close();
        }


        // Return news
        return news;
    }

    /**
     * Check if the database have news.
     *
     * @return boolean
     */
    public boolean haveNews() {

        // Query
        String queryCount = "SELECT COUNT(*) as mcount FROM news";

        // Execute query
        Cursor cursor = database.query(queryCount);

        // Counts every row whatever its status, so this can be true while getAllNews returns an
        // empty list.
        boolean exists = false;

        if (cursor != null) {

            if (cursor.moveToFirst())
                exists = cursor.getInt(0) > 0;

            // Close cursor
            cursor.close();
        }

        // Return
        return exists;
    }
}
