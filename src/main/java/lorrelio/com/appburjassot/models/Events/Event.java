/*
 * Carries one event both as a row of the list and as a row of the local events table. The twenty
 * stored fields map one to one onto the columns that toSQL and toSQLUpdate write. Text goes
 * through DataBase.sqlText, and id, lat, lng and status are quoted directly. isHeader and isActive
 * live only in memory, because neither statement includes them. A freshly built Event has both set
 * to false until a setter changes them.
 */
package lorrelio.com.appburjassot.models.Events;

import static lorrelio.com.appburjassot.database.DataBase.sqlText;

/**
 * Event with Spanish (_es) and Catalan (_ca) text, dates and place, stored in the events table.
 * The list also uses Event objects as section headers (isHeader) and marks events as active.
 */
public class Event {
    /**
     * Key of the row, used in the WHERE clause of toSQLUpdate and never in its SET list.
     */
    private int id;
    private String title_es;
    private String body_es;
    /**
     * The type per language is written right after the matching title and body: type_es after
     * body_es, and type_ca after body_ca.
     */
    private String type_es;
    private String title_ca;
    private String body_ca;
    private String type_ca;
    /**
     * publish_at, created_at and modified_at are plain text. Only modified_at has a getter; the
     * other two are only set and written.
     */
    private String publish_at;
    private String created_at;
    private String modified_at;
    /**
     * start_date and end_date are stored as the strings they hold, and this class never compares
     * them.
     */
    private String start_date;
    private String end_date;
    /**
     * lat and lng default to 0.0 when never set, and that 0.0 is written like any other value.
     */
    private double lat;
    private double lng;
    private String place;
    private String address;
    private String image;
    private String thumbnail;
    private String permalink;
    /**
     * Written quoted, as with id, so status 1 becomes '1'.
     */
    private int status;
    /**
     * Not sent by the server nor stored: true for the "active" and "upcoming" header rows.
     */
    private boolean isHeader;
    /**
     * Not sent by the server nor stored: set by EventsDatabaseHandler when the event is read.
     */
    private boolean isActive;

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

    public String getType_es() {
        return type_es;
    }

    public void setType_es(String type_es) {
        this.type_es = type_es;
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

    public String getType_ca() {
        return type_ca;
    }

    public void setType_ca(String type_ca) {
        this.type_ca = type_ca;
    }

    public void setPublish_at(String publish_at) {
        this.publish_at = publish_at;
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

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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
     * Plain getter for the header flag, named getIsHeader rather than isHeader.
     */
    public boolean getIsHeader() {
        return isHeader;
    }

    public void setIsHeader(boolean isHeader) {
        this.isHeader = isHeader;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * Insert statement with every column of the events table, in the table's order.
     */
    public String toSQL() {
        // Twenty columns and twenty values in matching order. For example, lat 39.48 and lng -0.39
        // go in as '39.48' and '-0.39' through Java's double-to-text conversion.
        return "INSERT INTO events (id,title_es,body_es,type_es,title_ca,body_ca,type_ca,publish_at,created_at,modified_at,start_date,end_date,lat,lng,place,address,image,thumbnail,permalink,status) VALUES ('" + id + "'," + sqlText(title_es) + "," + sqlText(body_es) + "," + sqlText(type_es) + "," + sqlText(title_ca) + "," + sqlText(body_ca) + "," + sqlText(type_ca) + "," + sqlText(publish_at) + "," + sqlText(created_at) + "," + sqlText(modified_at) + "," + sqlText(start_date) + "," + sqlText(end_date) + ",'" + lat + "','" + lng + "'," + sqlText(place) + "," + sqlText(address) + "," + sqlText(image) + "," + sqlText(thumbnail) + "," + sqlText(permalink) + ",'" + status + "')";
    }

    /**
     * Rewrites every column of the row whose id matches.
     */
    public String toSQLUpdate() {
        // Rewrites the same nineteen non-key columns that toSQL fills. If no row matches the id,
        // the statement changes nothing.
        return "UPDATE events SET title_es=" + sqlText(title_es) + ", body_es=" + sqlText(body_es) + ", type_es=" + sqlText(type_es) + ", title_ca=" + sqlText(title_ca) + ", body_ca=" + sqlText(body_ca) + ", type_ca=" + sqlText(type_ca) + ", publish_at=" + sqlText(publish_at) + ", created_at=" + sqlText(created_at) + ", modified_at=" + sqlText(modified_at) + ", start_date=" + sqlText(start_date) + ", end_date=" + sqlText(end_date) + ", lat='" + lat + "', lng='" + lng + "', place=" + sqlText(place) + ", address=" + sqlText(address) + ", image=" + sqlText(image) + ", thumbnail=" + sqlText(thumbnail) + ", permalink=" + sqlText(permalink) + ", status='" + status + "' WHERE id='" + id + "'";
    }
}
