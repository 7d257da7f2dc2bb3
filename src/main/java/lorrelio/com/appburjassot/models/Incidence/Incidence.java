/*
 * Models a reported incidence: its code, status and substatus, the reporting user, a category and
 * an optional subcategory with their ids, an address with latitude and longitude, creation, edit,
 * close and modification dates, image links and a list of history lines. getSQLInsert and
 * getSQLUpdate turn the fields into SQLite statements for the incidence table, and the update
 * matches rows by cod. The caller runs them. The history lines are held only in memory here, and
 * IncidenceHistory builds their own statements.
 */
package lorrelio.com.appburjassot.models.Incidence;

import android.database.DatabaseUtils;
import android.util.Log;

import java.util.List;

public class Incidence {
    /**
     * Key of the incidence; the UPDATE statement selects its row by this value.
     */
    private int cod;
    private int status;
    private int substatus;
    private int user_id;
    private String category;
    private int category_id;
    private String subcategory;
    /**
     * The SQL column this field fills is subcategory_id.
     */
    private int subacategory_id;
    private String address;
    private double lat;
    private double lon;
    private String creation_date;
    private String edition_date;
    private String close_date;
    private String modified_at;
    private String image;
    private String thumbnail;
    /**
     * Set by the full constructor or by the setter; it stays null after the no-argument
     * constructor until one of those sets it.
     */
    private List<IncidenceHistory> inc_historial_lines;

    /**
     * Leaves every field at its default: 0 for numbers, and null for the strings and the history
     * list.
     */
    public Incidence()
    {}
    public Incidence(int cod, int status, int user_id, String category, int category_id, String subcategory, int subacategory_id, String address, double lat, double lon, String creation_date, String edition_date, String close_date, String modified_at,String image, String thumbnail,List<IncidenceHistory> inc_historial_lines) {
        this.cod = cod;
        this.status = status;
        this.user_id = user_id;
        this.category = category;
        this.category_id = category_id;
        this.subcategory = subcategory;
        this.subacategory_id = subacategory_id;
        this.address = address;
        this.lat = lat;
        this.lon = lon;
        this.creation_date = creation_date;
        this.edition_date = edition_date;
        this.close_date = close_date;
        this.modified_at = modified_at;
        this.image = image;
        this.thumbnail = thumbnail;
        this.inc_historial_lines = inc_historial_lines;
    }

    public List<IncidenceHistory> getInc_historial_lines() {
        return inc_historial_lines;
    }

    public void setInc_historial_lines(List<IncidenceHistory> inc_historial_lines) {
        this.inc_historial_lines = inc_historial_lines;
    }

    public int getCod() {
        return cod;
    }

    public void setCod(int cod) {
        this.cod = cod;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getCategory_id() {
        return category_id;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public void setSubcategory(String subcategory) {
        this.subcategory = subcategory;
    }

    public int getSubacategory_id() {
        return subacategory_id;
    }

    public void setSubacategory_id(int subacategory_id) {
        this.subacategory_id = subacategory_id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getCreation_date() {
        return creation_date;
    }

    public void setCreation_date(String creation_date) {
        this.creation_date = creation_date;
    }

    public String getEdition_date() {
        return edition_date;
    }

    public void setEdition_date(String edition_date) {
        this.edition_date = edition_date;
    }

    public String getClose_date() {
        return close_date;
    }

    public void setClose_date(String close_date) {
        this.close_date = close_date;
    }

    public String getModified_at() {
        return modified_at;
    }

    public void setModified_at(String modified_at) {
        this.modified_at = modified_at;
    }
    /**
     * address and category must be non-null because replace is called on them. subcategory may be
     * null, and it is then written as an empty string, not NULL.
     */
    public String getSQLInsert(){
            Log.d("DEBUG","Mi incidencia :"+getCod()+" "+getAddress());
            String _address = address.replace("'","`");
            String _category = category.replace("'","`");
            String _subcatedory = subcategory != null ? subcategory.replace("'","`") : "";
            // Numbers are concatenated into quoted text, so lat 39.5 is written as '39.5'. Dates
            // and image links pass through sqlText, and the field close_date fills the closed_date
            // column.
            String query = "INSERT INTO incidence(cod,status,substatus,category,category_id,subcategory,subcategory_id,address,lat,lon,creation_date,modified_at,edition_date,closed_date,user_id,image,thumbnail) VALUES ('"+getCod()+"','"+getStatus()+"','"+getSubstatus()+"','"+_category+"','"+getCategory_id()+"','"+_subcatedory+"','"+getSubacategory_id()+"','"+_address+"','"+getLat()+"','"+getLon()+"',"+sqlText(getCreation_date())+","+sqlText(getModified_at())+","+sqlText(getEdition_date())+","+sqlText(getClose_date())+",'"+getUser_id()+"',"+sqlText(getImage())+","+sqlText(getThumbnail())+" )";
            Log.d("DEBUG","Query!");
            return  query;


    }
    /**
     * Rewrites every column except cod for the row whose cod matches. The null rules are the same
     * as for the insert: address and category are required, and a null subcategory is stored as an
     * empty string.
     */
    public String getSQLUpdate(){
        String _address = address.replace("'","`");
        String _category = category.replace("'","`");
        String _subcatedory = subcategory != null ? subcategory.replace("'","`") : "";
        // The statement is built in three appended pieces. Their order only shapes the text, since
        // each SET assignment stands on its own.
        String query = "UPDATE incidence SET address='"+_address+"', closed_date="+sqlText(getClose_date())+", creation_date="+sqlText(getCreation_date())+", edition_date="+sqlText(getEdition_date());


        query += ", lat='"+getLat()+"', lon='"+getLon()+"', status='"+getStatus()+"',  substatus='"+getSubstatus()+"',  category='"+_category+"', category_id='"+getCategory_id()+"', subcategory='"+_subcatedory+"'";
        // The trailing WHERE limits the update to rows with this cod. It must stay at the end of
        // the last appended piece so that it follows every assignment.
        query += ", subcategory_id='"+getSubacategory_id()+"', user_id='"+getUser_id()+"', modified_at="+sqlText(getModified_at())+", image="+sqlText(getImage())+", thumbnail="+sqlText(getThumbnail())+"  WHERE cod='"+getCod()+"' ;";

        return query;
    }

    /**
     * Wraps the value in single quotes and doubles any inner quote. A null date, such as an unset
     * close_date, is written as the text 'null', not SQL NULL.
     */
    private static String sqlText(String value){
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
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

    public int getSubstatus() {
        return substatus;
    }

    public void setSubstatus(int substatus) {
        this.substatus = substatus;
    }
}
