/*
 * Holds one content page in two languages and turns it into SQLite statements for the local copy.
 * Text fields go through DataBase.sqlText, while id, position and status are placed between single
 * quotes as they are. toSQL inserts the main row and toSQLUpdate rewrites it. The category links
 * are separate statements, so replacing them takes toSQLClearCategories first and then the inserts
 * from toSQLCategories. Without the delete, links to categories that are no longer listed would
 * stay, because the inserts only add rows.
 */
package lorrelio.com.appburjassot.models.Contents;

import java.util.ArrayList;
import java.util.List;

import static lorrelio.com.appburjassot.database.DataBase.sqlText;

/**
 * Content page with Spanish (_es) and Catalan (_ca) text, stored in the contents table; its
 * categories (only their ids are used) are stored as links in content_category.
 */
public class Content {
    /**
     * Key of the row, also used as the id_content of every link and in the WHERE clause of
     * toSQLUpdate and toSQLClearCategories.
     */
    private int id;
    private String title_es;
    private String body_es;
    private String title_ca;
    private String body_ca;
    /**
     * The three date fields are kept as text and written unchanged; this class never parses or
     * compares them.
     */
    private String publish_at;
    private String created_at;
    private String modified_at;
    private String image;
    private String thumbnail;
    /**
     * Written only through the two statements as a quoted number, so 3 becomes '3'; it has no
     * getter here.
     */
    private int position;
    private String permalink;
    private int status;
    /**
     * Starts as an empty list, so a Content built in code yields no link statements;
     * toSQLCategories still copes with null.
     */
    private List<ContentCategory> categories = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitleEs() {
        return title_es;
    }

    public void setTitleEs(String title_es) {
        this.title_es = title_es;
    }

    public String getBodyEs() {
        return body_es;
    }

    public void setBodyEs(String body_es) {
        this.body_es = body_es;
    }

    public String getTitleCa() {
        return title_ca;
    }

    public void setTitleCa(String title_ca) {
        this.title_ca = title_ca;
    }

    public String getBodyCa() {
        return body_ca;
    }

    public void setBodyCa(String body_ca) {
        this.body_ca = body_ca;
    }

    public String getPublishAt() {
        return publish_at;
    }

    public void setPublishAt(String publish_at) {
        this.publish_at = publish_at;
    }

    public void setCreatedAt(String created_at) {
        this.created_at = created_at;
    }

    public void setModifiedAt(String modified_at) {
        this.modified_at = modified_at;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getPermalink() {
        return permalink;
    }

    public void setPermalink(String permalink) {
        this.permalink = permalink;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Insert statement with every column of the contents table, in the table's order. The
     * categories are written by toSQLCategories.
     */
    public String toSQL() {
        // Thirteen columns and thirteen values, which must stay in the same order. For example, id
        // 7, position 2 and status 1 appear as '7', '2' and '1'.
        return "INSERT INTO contents (id,title_es,body_es,title_ca,body_ca,publish_at,created_at,modified_at,image,thumbnail,position,permalink,status) VALUES ('" + id + "'," + sqlText(title_es) + "," + sqlText(body_es) + "," + sqlText(title_ca) + "," + sqlText(body_ca) + "," + sqlText(publish_at) + "," + sqlText(created_at) + "," + sqlText(modified_at) + "," + sqlText(image) + "," + sqlText(thumbnail) + ",'" + position + "'," + sqlText(permalink) + ",'" + status + "')";
    }

    /**
     * Rewrites every column of the row whose id matches.
     */
    public String toSQLUpdate() {
        // id is left out of SET, so the row keeps its key; when no row has this id, nothing
        // changes.
        return "UPDATE contents SET title_es=" + sqlText(title_es) + ", body_es=" + sqlText(body_es) + ", title_ca=" + sqlText(title_ca) + ", body_ca=" + sqlText(body_ca) + ", publish_at=" + sqlText(publish_at) + ", created_at=" + sqlText(created_at) + ", modified_at=" + sqlText(modified_at) + ", image=" + sqlText(image) + ", thumbnail=" + sqlText(thumbnail) + ", position='" + position + "', permalink=" + sqlText(permalink) + ", status='" + status + "' WHERE id='" + id + "'";
    }

    /**
     * One insert into content_category per category of this content; none when the list is
     * null.
     */
    public ArrayList<String> toSQLCategories() {
        // Returns an empty list rather than null when there is nothing to link.
        ArrayList<String> sqls = new ArrayList<>();
        if (categories != null) {
            for (ContentCategory category : categories) {
                // For id 7 with categories 2 and 5, this builds two inserts, linking (7,2) and
                // (7,5).
                sqls.add("INSERT INTO content_category (id_content,id_category) VALUES ('" + id + "','" + category.getId() + "')");
            }
        }
        return sqls;
    }

    /**
     * Removes every category link of this content.
     */
    public String toSQLClearCategories() {
        // Deletes by id_content only, so the contents row itself is untouched.
        return "DELETE FROM content_category WHERE id_content='" + id + "'";
    }
}
