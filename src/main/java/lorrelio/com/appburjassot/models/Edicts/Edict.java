/*
 * Models an edict published in Spanish and Catalan, with a title, subtitle and body for each
 * language, publication and audit timestamps, image links, a permalink and a status. Its two
 * methods turn the current field values into SQLite statements for the edicts table and leave
 * running them to the caller. Categories are kept in memory only, and neither statement writes
 * them.
 */
package lorrelio.com.appburjassot.models.Edicts;

import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

public class Edict {
    private int id;
    private String title_es;
    private String body_es;
    private String title_ca;
    private String body_ca;
    private String subtitle_ca;
    private String subtitle_es;
    private String created_at;
    private String modified_at;
    private String publish_at;
    private String image;
    private String thumbnail;
    /**
     * Starts as an empty list, so getCategories returns a list rather than null unless
     * setCategories was given null.
     */
    private List<EdictCategory> categories = new ArrayList<>();
    private String permalink;
    private int status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle_es() {
        return title_es;
    }

    public void setTitle_es(String title_es) {
        this.title_es = title_es;
    }

    public String getBody_es() {
        return body_es;
    }

    public void setBody_es(String body_es) {
        this.body_es = body_es;
    }

    public String getTitle_ca() {
        return title_ca;
    }

    public void setTitle_ca(String title_ca) {
        this.title_ca = title_ca;
    }

    public String getBody_ca() {
        return body_ca;
    }

    public void setBody_ca(String body_ca) {
        this.body_ca = body_ca;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getModified_at() {
        return modified_at;
    }

    public void setModified_at(String modified_at) {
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

    public List<EdictCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<EdictCategory> categories) {
        this.categories = categories;
    }

    public String getPublish_at() {
        return publish_at;
    }

    public void setPublish_at(String publish_at) {
        this.publish_at = publish_at;
    }

    public String getSubtitle_es() {
        return subtitle_es;
    }

    public void setSubtitle_es(String subtitle_es) {
        this.subtitle_es = subtitle_es;
    }

    public String getSubtitle_ca() {
        return subtitle_ca;
    }

    public void setSubtitle_ca(String subtitle_ca) {
        this.subtitle_ca = subtitle_ca;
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
     * All six title, subtitle and body texts must be non-null because replace is called on each.
     * Their single quotes become backticks before they are placed between quotes. Dates, image,
     * thumbnail and permalink go through sqlText instead, so their quotes survive as doubled
     * quotes. id and status are written as quoted text, so id 12 appears as '12'.
     */
    public String toSQL(){
        String _title_ca = title_ca.replace("'","`");
        String _title_es = title_es.replace("'","`");
        String _body_es = body_es.replace("'","`");
        String _body_ca = body_ca.replace("'","`");
        String _subtitle_ca = subtitle_ca.replace("'","`");
        String _subtitle_es = subtitle_es.replace("'","`");

        return "INSERT INTO edicts (id,title_es,body_es,subtitle_es,title_ca,body_ca, subtitle_ca, publish_at, created_at, modified_at, image, thumbnail, permalink, status) VALUES ('"+id+"','"+_title_es+"','"+_body_es+"','"+_subtitle_es+"','"+_title_ca+"','"+_body_ca+"','"+_subtitle_ca+"',"+sqlText(publish_at)+","+sqlText(created_at)+","+sqlText(modified_at)+","+sqlText(image)+","+sqlText(thumbnail)+","+sqlText(permalink)+",'"+status+"');";
    }
    /**
     * Rewrites every column except id from the current fields, including created_at, for the row
     * whose id matches. The same non-null rule and backtick replacement apply to the six text
     * fields. If no row has that id, the statement changes nothing.
     */
    public String toSQLUpdate(){
        String _title_ca = title_ca.replace("'","`");
        String _title_es = title_es.replace("'","`");
        String _body_es = body_es.replace("'","`");
        String _body_ca = body_ca.replace("'","`");
        String _subtitle_ca = subtitle_ca.replace("'","`");

        return "UPDATE edicts SET title_es='"+_title_es+"', body_es='"+_body_es+"',subtitle_es='"+subtitle_es.replace("'","`")+"', title_ca='"+_title_ca+"', body_ca='"+_body_ca+"', subtitle_ca='"+_subtitle_ca+"',publish_at="+sqlText(publish_at)+",created_at="+sqlText(created_at)+",modified_at="+sqlText(modified_at)+",image="+sqlText(image)+",thumbnail="+sqlText(thumbnail)+", permalink="+sqlText(permalink)+", status='"+status+"'  WHERE id='"+id+"'";

    }

    /**
     * Same quoting helper as the other models use: a'b becomes 'a''b', and null becomes the quoted
     * text 'null'.
     */
    private static String sqlText(String value){
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
}
