/*
 * Keeps a local copy of content categories and contents in SQL tables, syncing them from lists of
 * model objects and reading rows back as model objects. One shared instance wraps the DataBase
 * singleton. Writes run the models' own SQL strings through exec, and reads run raw queries
 * through query and map columns by position. A status of 1 means keep: the bulk insert methods
 * delete any item with another status and insert or update the rest, and readers that filter on
 * status return only status 1 rows. Links between contents and categories live in a
 * content_category table, which the delete and update paths keep in step.
 */
package lorrelio.com.appburjassot.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import lorrelio.com.appburjassot.models.Contents.Content;
import lorrelio.com.appburjassot.models.Contents.ContentCategory;
import lorrelio.com.appburjassot.models.News.News;

public class ContentsDatabaseHandler {

    // Members
    private DataBase database;
    /**
     * Created lazily on the first getInstance call and then returned for every later call,
     * whatever Context is passed.
     */
    private static ContentsDatabaseHandler instance;


    public static ContentsDatabaseHandler getInstance (Context context){
        if (instance == null){
            instance = new ContentsDatabaseHandler(context);
        }
        return instance;
    }


    private ContentsDatabaseHandler(Context context){
        this.database = DataBase.getInstance(context);
    }


    // CATEGORIES
    public void insertContentCategoryIntoDatabase(ContentCategory category) {
        try {
            // Counts rows with this id so that a repeated call inserts nothing; any exception from
            // counting or executing is logged and swallowed, so the caller sees no failure.
            long mNumRows = DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "contents_categories", "id='" + category.getId() + "'");
            if (mNumRows == 0) {
                String sql = category.toSQL();
                database.exec(sql);
            }
        } catch (Exception e) {
            Log.d("DEBUG", String.valueOf(e.getMessage()));
        }
    }


    /**
     * For each category, a status other than 1 deletes it along with its links; otherwise
     * existsContentCategory chooses insert or update. For example, a category with id 4 and status
     * 0 drops both its content_category rows and its contents_categories row, while with status 1
     * and already stored it is updated in place. A null list does nothing.
     */
    public void insertContentCategories(List<ContentCategory> listCategories){
        if (listCategories != null) {
            for (ContentCategory category : listCategories) {
                if (category.getStatus() != 1) {
                    deleteContentCategory(category.getId());
                } else {
                    if (!existsContentCategory(category.getId())) {
                        insertContentCategoryIntoDatabase(category);
                    } else {
                        updateContentCategory(category);
                    }
                }
            }
        }
    }


    private void updateContentCategory(ContentCategory category) {
        String sql = category.toSQLUpate();
        database.exec(sql);
    }


    private boolean existsContentCategory(int id_category) {
        boolean exists = false;
        String sql = "SELECT COUNT(*) as mcount FROM contents_categories WHERE id='" + id_category + "'";
        Cursor cursor = database.query(sql);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                if (cursor.getInt(0) > 0) {
                    exists = true;
                }
            }
            cursor.close();
        }
        return exists;
    }


    // CONTENTS
    public void insertContentIntoDatabase(Content content) {
        // The content row is written before its category links; if that first statement throws, no
        // links are written and the error is only logged.
        try {
                // insert into table contents
                String sql = content.toSQL();
                database.exec(sql);
                // insert into table content_category
                ArrayList<String> sqlList = content.toSQLCategories();
                for (String mSQL : sqlList) {
                    Log.d("DEBUG", "LOG " + mSQL);
                    database.exec(mSQL);
                }
            } catch(Exception e){
                Log.d("DEBUG", String.valueOf(e.getMessage()));
            }
    }


    /**
     * Same rule as insertContentCategories: a content whose status is not 1 is removed along with
     * its links, and an existing id is updated rather than inserted again.
     */
    public void insertContents(List<Content> listContents){
        if (listContents != null) {
            for (Content content : listContents) {
                if (content.getStatus() != 1) {
                    deleteContent(content.getId());
                } else {
                    if (!existsContent(content.getId())) {
                        insertContentIntoDatabase(content);
                    } else {
                        updateContent(content);
                    }
                }
            }
        }
    }


    /**
     * Removes the link rows as well, so no content_category row points at a deleted content.
     */
    private void deleteContent(int id) {
        String sql = "DELETE FROM contents WHERE id='" + id + "'";
        database.exec(sql);
        sql = "DELETE FROM content_category WHERE id_content='" + id + "'";
        database.exec(sql);
    }


    /**
     * Link rows go first, then the category itself; contents that were linked to it stay in the
     * contents table.
     */
    private void deleteContentCategory(int id_category) {
        String sql = "DELETE FROM content_category WHERE id_category='" + id_category + "'";
        database.exec(sql);
        sql = "DELETE FROM contents_categories WHERE id='" + id_category + "'";
        database.exec(sql);
    }


    // Update a single Content.
    private void updateContent(Content content) {
        // update table contents
        String sql = content.toSQLUpdate();
        database.exec(sql);

        // clean and update table content_category
        sql = content.toSQLClearCategories();
        // Clearing all links before re-adding them means a category dropped from the content loses
        // its link; inserting alone would leave the old link rows in place.
        database.exec(sql);
        ArrayList<String> sqlList = content.toSQLCategories();
        if (sqlList.size() > 0) {
            for (int i = 0; i < sqlList.size(); i++) {
                sql = sqlList.get(i);
                database.exec(sql);
            }
        }
    }


    /**
     * Returns true when COUNT(*) for the id is above zero; the cursor is closed even when no row
     * comes back.
     */
    private boolean existsContent(int id_content) {
        boolean exists = false;
        String sql = "SELECT COUNT(*) as mcount FROM contents WHERE id='" + id_content + "'";
        Cursor cursor = database.query(sql);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                if (cursor.getInt(0) > 0) {
                    exists = true;
                }
            }
            cursor.close();
        }
        return exists;
    }


    /**
     * Reads rows with status 1, newest publish_at first, and maps each into a News by column
     * positions 0 to 12, so the mapping depends on the column order of the contents table. Returns
     * an empty list when nothing matches or the query gives no cursor.
     */
    public ArrayList<News> getAllContents() {
        ArrayList<News> listContents = new ArrayList<>();

        String sql = "SELECT * FROM contents WHERE status='1' ORDER BY publish_at DESC";
        Cursor cursor = database.query(sql);

        if (null != cursor) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    News content = new News();
                    content.setId(cursor.getInt(0));
                    content.setTitleEs(cursor.getString(1));
                    content.setBodyEs(cursor.getString(2));
                    content.setTitleCa(cursor.getString(3));
                    content.setBodyCa(cursor.getString(4));
                    content.setPublishAt(cursor.getString(5));
                    content.setCreatedAt(cursor.getString(6));
                    content.setModifiedAt(cursor.getString(7));
                    content.setImage(cursor.getString(8));
                    content.setThumbnail(cursor.getString(9));
                    content.setPosition(cursor.getInt(10));
                    content.setPermalink(cursor.getString(11));
                    content.setStatus(cursor.getInt(12));
                    listContents.add(content);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return listContents;
    }


    /**
     * Only the first matching row is read. When no status 1 row has this id, a fresh Content with
     * no fields set comes back instead of null, so callers cannot detect absence with a null
     * check.
     */
    public Content getContent(int id) {
        Content content = new Content();

        String sql = "SELECT * FROM contents WHERE id='" + id + "'  AND status='1' ORDER BY modified_at DESC";
        Cursor cursor = database.query(sql);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                content.setId(cursor.getInt(0));
                content.setTitleEs(cursor.getString(1));
                content.setBodyEs(cursor.getString(2));
                content.setTitleCa(cursor.getString(3));
                content.setBodyCa(cursor.getString(4));
                content.setPublishAt(cursor.getString(5));
                content.setCreatedAt(cursor.getString(6));
                content.setModifiedAt(cursor.getString(7));
                content.setImage(cursor.getString(8));
                content.setThumbnail(cursor.getString(9));
                content.setPosition(cursor.getInt(10));
                content.setPermalink(cursor.getString(11));
                content.setStatus(cursor.getInt(12));
            }
            cursor.close();
        }
        return content;
    }




    public ArrayList<Content> getContentsInCategory(int id_category) {

        ArrayList<Content> listContents = new ArrayList<>();

        // SELECT * over the join returns the contents columns first, so positions 0 to 12 still
        // map to the contents fields and the content_category columns after them are ignored. No
        // status filter is applied here, unlike getAllContents.
        String sql = "SELECT * FROM contents JOIN content_category ON(id_content=id) WHERE id_category='" + id_category +"' ORDER BY publish_at DESC";

        Cursor cursor = database.query(sql);

        if (null != cursor) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    Content content = new Content();
                    content.setId(cursor.getInt(0));
                    content.setTitleEs(cursor.getString(1));
                    content.setBodyEs(cursor.getString(2));
                    content.setTitleCa(cursor.getString(3));
                    content.setBodyCa(cursor.getString(4));
                    content.setPublishAt(cursor.getString(5));
                    content.setCreatedAt(cursor.getString(6));
                    content.setModifiedAt(cursor.getString(7));
                    content.setImage(cursor.getString(8));
                    content.setThumbnail(cursor.getString(9));
                    content.setPosition(cursor.getInt(10));
                    content.setPermalink(cursor.getString(11));
                    content.setStatus(cursor.getInt(12));

                    listContents.add(content);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return listContents;
    }


    public ContentCategory getContentCategory(int id_category) {
        ContentCategory category = new ContentCategory();
        // Each matching row overwrites the same object, so when several rows match the last one
        // read wins; when none match, an empty ContentCategory is returned.
        String sql = "SELECT id,name_cat,name_esp,icon FROM contents_categories WHERE id='" + id_category +  "'  ORDER BY name_cat ASC";
        Cursor cursor = database.query(sql);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    category.setId(cursor.getInt(0));
                    category.setNameCat(cursor.getString(1));
                    category.setNameEsp(cursor.getString(2));
                    category.setIcon(cursor.getString(3));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return category;
    }


    /**
     * Returns all categories in name_cat order, with no status filter, each built from the four
     * selected columns.
     */
    public ArrayList<ContentCategory> getContentCategories() {

        ArrayList<ContentCategory> listCategories = new ArrayList<>();

       String sql = "SELECT id,name_cat,name_esp,icon FROM contents_categories  ORDER BY name_cat ASC";

        Cursor cursor = database.query(sql);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    ContentCategory category = new ContentCategory();
                    category.setId(cursor.getInt(0));
                    category.setNameCat(cursor.getString(1));
                    category.setNameEsp(cursor.getString(2));
                    category.setIcon(cursor.getString(3));
                    listCategories.add(category);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return listCategories;
    }


    public boolean haveContents() {
        // Counts every row in contents whatever its status, so this can return true even when
        // getAllContents would return an empty list.
        long mNumRows = DatabaseUtils.queryNumEntries(database.getWritableDatabase(), "contents");
       return (mNumRows > 0);
    }

}
