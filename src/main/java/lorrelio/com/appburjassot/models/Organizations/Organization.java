/*
 * Holds one organization and builds SQLite statements for the local organizations table. toSQL
 * adds the row and toSQLUpdate rewrites the row with the same id. Text fields go through
 * DataBase.sqlText, while id, lat, lng and enabled are quoted directly. The category links are
 * built separately by toSQLCategories. No delete statement for old links is built here, unlike in
 * Content.
 */
package lorrelio.com.appburjassot.models.Organizations;

import java.util.ArrayList;
import java.util.List;

import static lorrelio.com.appburjassot.database.DataBase.sqlText;

/**
 * Organization (association or cooperative) stored in the organizations table; its categories
 * (only their ids are sent) are stored as links in organization_category.
 */
public class Organization {
    /**
     * Key of the row, and the id_organization of each link that toSQLCategories builds.
     */
    private int id;
    private String name;
    private String description;
    private String address;
    /**
     * lat and lng default to 0.0 when never set and are then written as '0.0'.
     */
    private double lat;
    private double lng;
    private String phone;
    private String email;
    private String website;
    private String facebook;
    private String twitter;
    private String image;
    /**
     * Has a getter but no setter here, so an object filled only through the setters writes 0.
     */
    private int enabled;
    /**
     * Starts as an empty list, but setCategories may put null here, which toSQLCategories allows
     * for.
     */
    private List<OrganizationCategory> categories = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setCategories(List<OrganizationCategory> categories) {
        this.categories = categories;
    }

    /**
     * Insert statement with every column of the organizations table, in the table's order. The
     * categories are written by toSQLCategories.
     */
    public String toSQL() {
        // Thirteen columns and thirteen values in matching order. For example, lat 39.5 goes in as
        // '39.5'.
        return "INSERT INTO organizations (id,name,description,address,lat,lng,phone,email,website,facebook,twitter,image,enabled) VALUES ('" + id + "'," + sqlText(name) + "," + sqlText(description) + "," + sqlText(address) + ",'" + lat + "','" + lng + "'," + sqlText(phone) + "," + sqlText(email) + "," + sqlText(website) + "," + sqlText(facebook) + "," + sqlText(twitter) + "," + sqlText(image) + ",'" + enabled + "')";
    }

    /**
     * Rewrites every column of the row whose id matches.
     */
    public String toSQLUpdate() {
        // id is left out of SET. If no row matches, the statement changes nothing, and the
        // category links are not touched.
        return "UPDATE organizations SET name=" + sqlText(name) + ", description=" + sqlText(description) + ", address=" + sqlText(address) + ", lat='" + lat + "', lng='" + lng + "', phone=" + sqlText(phone) + ", email=" + sqlText(email) + ", website=" + sqlText(website) + ", facebook=" + sqlText(facebook) + ", twitter=" + sqlText(twitter) + ", image=" + sqlText(image) + ", enabled='" + enabled + "' WHERE id='" + id + "'";
    }

    /**
     * One insert into organization_category per category of this organization; none when the
     * list is null.
     */
    public ArrayList<String> toSQLCategories() {
        // Returns an empty list, never null, when there is nothing to link.
        ArrayList<String> sqls = new ArrayList<>();
        if (categories != null) {
            for (OrganizationCategory category : categories) {
                // Only the id of each category is read. For id 9 with categories 1 and 4, this
                // builds links (9,1) and (9,4).
                sqls.add("INSERT INTO organization_category (id_organization,id_category) VALUES ('" + id + "','" + category.getId() + "')");
            }
        }
        return sqls;
    }
}
